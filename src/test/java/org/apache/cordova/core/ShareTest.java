/*
 * Tests shareUrl for QQ (platform 2) and for the system share sheet (platform 0). Without the QQ
 * package a toast appears and the page gets -1. With it installed, the share intent carries the
 * title, summary and target URL, and each activity result maps to a page answer: OK gives 1,
 * canceled gives -2 and any other code gives -1.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

    @Test
    public void qqMissingReportsFailure() {
        helper.shareUrl(2, "title", "desc", "https://example.com");
        assertEquals("QQ客户端未安装！", ShadowToast.getTextOfLatestToast());
        assertEquals(js("onShareResult", "-1"), lastUrl());
    }

    @Test
    public void qqShareResultsReachThePage() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = Tencent.QQ_PACKAGE;
        // Installing a package under QQ's name is enough for the helper to treat QQ as present.
        shadowOf(activity.getPackageManager()).installPackage(qq);
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, 5};
        String[] answers = {"1", "-2", "-1"};
        for (int i = 0; i < results.length; i++) {
            helper.shareUrl(2, "title", "desc", "https://example.com");
            Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Tencent.QQ_PACKAGE, share.getPackage());
            assertEquals("title", share.getStringExtra(QQShare.SHARE_TO_QQ_TITLE));
            assertEquals("desc", share.getStringExtra(QQShare.SHARE_TO_QQ_SUMMARY));
            assertEquals("https://example.com", share.getStringExtra(QQShare.SHARE_TO_QQ_TARGET_URL));
            // Delivers the result as if QQ returned it, for the request started just above.
            shadowOf(activity).receiveResult(share, results[i], null);
            assertEquals(js("onShareResult", answers[i]), lastUrl());
        }
    }

    @Test
    public void otherPlatformUsesShareSheet() {
        helper.shareUrl(0, "title", "desc", "https://example.com");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com", send.getStringExtra(Intent.EXTRA_TEXT));
        // The title goes in EXTRA_TITLE and only the link goes in EXTRA_TEXT.
        assertEquals("title", send.getStringExtra(Intent.EXTRA_TITLE));
    }
}
