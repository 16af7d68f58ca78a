/*
 * Base class for the Robolectric tests. Each test starts a fresh MainActivity, runs the main
 * looper and takes the page's JsHelper from the web view's JavaScript interfaces. A shadow of
 * WebView records every loadUrl in one static list, so tests read what reached the page, including
 * the javascript: calls built by js, through lastUrl. The splash plugin's statics are reset before
 * each start because they outlive an activity. restart tears the activity down and builds it
 * again, to check state that must survive.
 */
package org.apache.cordova.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.splashscreen.SplashScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app does and takes JsHelper as the page gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /**
     * Static because the shadow has no reference to the test. Copy-on-write lets a test iterate
     * over it while another add happens.
     */
    static final List<String> loadedUrls = new CopyOnWriteArrayList<>();

    /** Keeps every URL that the web view is asked to load, the JS calls among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            loadedUrls.add(url);
            super.loadUrl(url);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    JsHelper helper;

    @Before
    public void start() throws Exception {
        // The splash plugin keeps its dialog in statics, which outlive an activity.
        splashStatic("firstShow").set(null, true);
        splashStatic("splashDialog").set(null, null);
        loadedUrls.clear();
        // setup runs create, start, resume and visible, so onCreate has already loaded the launch
        // URL by the next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        // Runs the main-thread work posted during startup before the interface is fetched and
        // before any test checks the splash.
        idle();
        helper = (JsHelper) shadowOf(webView).getJavascriptInterface("JsHelper");
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL by which JsHelper calls a page function. */
    static String js(String function, String args) {
        // For function f and args 1 this gives javascript:if(typeof f == 'function')f(1); Tests
        // compare whole strings, so the spacing must match exactly.
        return "javascript:if(typeof " + function + " == 'function')" + function + "(" + args + ");";
    }

    /** The last URL loaded since the previous call. */
    String lastUrl() {
        idle();
        // Null when nothing was loaded. Clearing the list means each call sees only the loads made
        // since the last one.
        String last = loadedUrls.isEmpty() ? null : loadedUrls.get(loadedUrls.size() - 1);
        loadedUrls.clear();
        return last;
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The splash plugin's static field of that name. */
    static Field splashStatic(String name) throws Exception {
        Field field = SplashScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static boolean splashShowing() throws Exception {
        Dialog dialog = (Dialog) splashStatic("splashDialog").get(null);
        return dialog != null && dialog.isShowing();
    }
}
