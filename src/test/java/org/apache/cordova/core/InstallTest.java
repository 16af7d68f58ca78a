/*
 * Tests installAppFromUrl end to end against a local HTTP server. The download lands in the public
 * Downloads folder as xhd.apk, and the page hears progress and then success or failure through
 * javascript: calls. The package installer starts only when the archive's signature matches the
 * installed app's. Each test serves 300 KB of seeded random bytes at /app.apk and a 404 at
 * /missing.apk, and fakes both signatures through the shadow package manager. It then either
 * grants storage permission or goes through the permission request. awaitDownload keeps idling and
 * sleeping until a success or failure call appears.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class InstallTest extends AppTest {
    /**
     * Filled in serve with seed 7, so every run serves the same bytes, and the saved file can be
     * compared with them byte for byte.
     */
    private final byte[] apk = new byte[300 * 1024];
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.createContext("/missing.apk", exchange -> {
            // A length of -1 means no body, so the client gets a 404 with nothing to read.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The installed app gets signature 0a0b and signDownload gives the archive the same one,
        // so a download installs unless a test changes one of them.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        signDownload("0a0b");
    }

    @After
    public void shutDown() {
        server.stop(0);
    }

    /** Lets the package manager read the download as an archive signed with the given certificate. */
    private void signDownload(String certificate) {
        PackageInfo info = new PackageInfo();
        info.signatures = new Signature[] {new Signature(certificate)};
        // The info is keyed by path, so it applies to whatever file is later written at
        // download().
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download().getPath(), info);
    }

    private static File download() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xhd.apk");
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(MyTools.PERMISSIONS_STORAGE);
    }

    /** The JS calls up to the download's last answer. */
    private List<String> awaitDownload() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, after which it returns whatever calls have
        // arrived.
        for (int i = 0; i < 200; i++) {
            idle();
            // The success and failure calls take no arguments, so exact strings match them.
            if (loadedUrls.contains(js("onDownloadSuccess", "")) || loadedUrls.contains(js("onDownloadFailed", ""))) break;
            Thread.sleep(50);
        }
        List<String> calls = new ArrayList<>();
        for (String url : loadedUrls) {
            if (url.startsWith("javascript:")) calls.add(url);
        }
        return calls;
    }

    private void assertInstalled(List<String> calls) throws Exception {
        // The last two calls must be progress 100 and then success, so full progress is reported
        // before success.
        assertEquals(js("onDownloadSuccess", ""), calls.get(calls.size() - 1));
        assertEquals(js("onDownloadProgress", "100"), calls.get(calls.size() - 2));
        File file = download();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Read from the application's shadow, where the started install intent is recorded.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadsAndInstalls() throws Exception {
        grant();
        helper.installAppFromUrl(base + "/app.apk");
        List<String> calls = awaitDownload();
        // The first page call must be a progress value, so progress is reported before the end.
        assertTrue(calls.get(0), calls.get(0).matches(".*onDownloadProgress\\(\\d+\\);"));
        assertInstalled(calls);

        loadedUrls.clear();
        // The archive's signature now differs from the app's, so the same download ends in failure
        // and no installer is started.
        signDownload("0c0d");
        helper.installAppFromUrl(base + "/app.apk");
        calls = awaitDownload();
        assertEquals(js("onDownloadFailed", ""), calls.get(calls.size() - 1));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedDownloadReportsFailure() throws Exception {
        grant();
        helper.installAppFromUrl(base + "/missing.apk");
        assertEquals(js("onDownloadFailed", ""), awaitDownload().get(0));
        loadedUrls.clear();
        int closed;
        // Opening and then closing a socket gives a port that is almost surely unused, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        helper.installAppFromUrl("http://127.0.0.1:" + closed + "/app.apk");
        assertEquals(js("onDownloadFailed", ""), awaitDownload().get(0));
    }

    @Test
    public void asksForStorageThenDownloads() throws Exception {
        helper.installAppFromUrl(base + "/app.apk");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MyTools.PERMISSIONS_STORAGE, request.requestedPermissions);
        // -1 in both slots means both were denied. The request object staying the same shows that
        // no second request was made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        restart();
        helper.installAppFromUrl(base + "/app.apk");
        request = shadowOf(activity).getLastRequestedPermission();
        grant();
        // 0 is PERMISSION_GRANTED for both. The permissions are granted just before, so the
        // download that follows can write.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertInstalled(awaitDownload());
    }
}
