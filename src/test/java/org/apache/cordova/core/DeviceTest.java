/*
 * Checks JsHelper's device-facing calls in the running app. The device id and saved values must
 * survive a restart, getSign must return lowercase MD5 hex, clearCache must empty both the
 * internal and the external cache folders, and openUrl and the clipboard must go through the
 * system services.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class DeviceTest extends AppTest {

    @Test
    public void deviceIdIsKeptAcrossRestarts() throws Exception {
        String id = helper.getDeviceId();
        // Expects 32 lowercase hex digits. The id is passed as the failure message, so a failed
        // check shows the id.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        restart();
        assertEquals(id, helper.getDeviceId());
    }

    @Test
    public void signIsMd5Hex() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", helper.getSign("hello"));
    }

    @Test
    public void valuesAreKeptAcrossRestartsAndNullRemoves() throws Exception {
        helper.saveValue("token", "abc");
        helper.saveValue("name", "张三");
        restart();
        assertEquals("abc", helper.getValue("token"));
        assertEquals("张三", helper.getValue("name"));
        // Saving null removes the key, and name stays unchanged through a second restart.
        helper.saveValue("token", null);
        restart();
        assertNull(helper.getValue("token"));
        assertEquals("张三", helper.getValue("name"));
    }

    @Test
    public void clearCacheEmptiesCacheFolders() throws Exception {
        File inner = new File(activity.getCacheDir(), "web/a.bin");
        File external = new File(activity.getExternalCacheDir(), "b.bin");
        // The nested web folder checks that clearCache also reaches subfolders. The && chain stops
        // at the first setup step that fails, which fails the test.
        assertTrue(inner.getParentFile().mkdirs() && inner.createNewFile() && external.createNewFile());
        helper.clearCache();
        assertFalse(inner.exists());
        assertFalse(external.exists());
    }

    @Test
    public void appVersionIsManifestVersionCode() {
        // Compared with the literal 1, so changing the manifest's versionCode means changing this
        // test.
        assertEquals(1, helper.getAppVersion());
    }

    @Test
    public void openUrlStartsView() {
        helper.openUrl("https://example.com/a?b=1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a?b=1"), intent.getData());
    }

    @Test
    public void clipboardTextOrNull() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied"));
        assertEquals("copied", helper.getClipboardData());
        clipboard.clearPrimaryClip();
        // With no primary clip the helper returns null, not an empty string.
        assertNull(helper.getClipboardData());
    }
}
