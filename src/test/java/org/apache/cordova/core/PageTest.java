/*
 * Covers the web view's page life cycle. Start must load the launch page and expose JsHelper. A
 * popup progress bar shows while a page loads. The splash hides after the first finished load but
 * not after a later one. A failed request loads an error page. The tests call the web view client
 * directly, then wait in real time and looper time for delayed work.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PageTest extends AppTest {

    private void pageStarted(String url) {
        client().onPageStarted(webView, url, null);
        idle();
    }

    private void pageFinished(String url) throws InterruptedException {
        client().onPageFinished(webView, url);
        // Sleeps in real time before idling, so work timed by the clock after onPageFinished has
        // come due.
        Thread.sleep(2600);
        idle();
        fadeOut();
    }

    /** Lets the splash's fade-out animation run to its end. */
    private static void fadeOut() {
        // Unlike idle, this also moves the looper's clock forward by one second, so timed tasks
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startLoadsLaunchPageAndExposesJsHelper() throws Exception {
        assertEquals("file:///android_asset/www/index.html", lastUrl());
        assertSame(JsHelper.Instance, helper);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(splashShowing());
    }

    @Test
    public void pageLoadShowsProgressAndFirstFinishHidesSplash() throws Exception {
        String url = "file:///android_asset/www/index.html";
        pageStarted(url);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ProgressBar bar = (ProgressBar) popup.getContentView();
        assertTrue(popup.isShowing());
        // After 0.7 s the bar must have moved above zero, before the page finishes.
        Thread.sleep(700);
        idle();
        assertTrue(bar.getProgress() > 0);

        pageFinished(url);
        assertEquals(100, bar.getProgress());
        assertFalse(popup.isShowing());
        assertFalse(splashShowing());

        // A splash shown by the page stays up through a later load and finish, so only the first
        // finish hides it by itself.
        helper.showSplash();
        idle();
        pageStarted(url);
        pageFinished(url);
        assertTrue(splashShowing());
    }

    @Test
    public void failedLoadShowsErrorPage() {
        String url = "http://127.0.0.1:9/missing.html";
        pageStarted(url);
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", url);
        idle();
        // getLastLoadData holds the HTML passed to loadData, which is where the error page goes,
        // not a URL.
        String html = shadowOf(webView).getLastLoadData().data;
        assertTrue(html, html.contains("<title>错误</title>") && html.contains("加载失败")
                && html.contains("<a href=\"" + url + "\">重新加载</a>"));
    }

    @Test
    public void hideAndShowSplash() throws Exception {
        helper.hideSplash();
        idle();
        fadeOut();
        assertFalse(splashShowing());
        helper.showSplash();
        idle();
        assertTrue(splashShowing());
    }
}
