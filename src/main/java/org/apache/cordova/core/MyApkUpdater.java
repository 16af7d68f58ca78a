/*
 * Downloads an APK over HTTP into the public Downloads folder with OkHttp and reports progress and
 * the outcome to a DownloadListener. The file goes to MyTools.installApk only when its signatures
 * match the running app's. The static url holds a download parked while storage permission is
 * requested, and start clears it. Listener calls come from OkHttp's worker thread, not the UI
 * thread.
 */
package org.apache.cordova.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MyApkUpdater {
    /**
     * Pending URL, set by JsHelper before a permission request and read back in
     * onRequestPermissionResult; it is null when nothing waits.
     */
    public static String url;

    private Activity context;
    private OkHttpClient okHttpClient;
    private DownloadListener downloadListener;


    MyApkUpdater(DownloadListener downloadListener, Activity context) {
        this.downloadListener = downloadListener;
        this.context = context;
        this.okHttpClient = null;
    }

    /**
     * Any earlier xhd.apk is removed first. If it cannot be deleted, onFailed fires at once and
     * nothing is downloaded.
     */
    void start(String url) {
        MyApkUpdater.url = null;
        final String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        final File output = new File(destPath + "/xhd.apk");
        if (output.exists()) {
            if (!output.delete()) {
                downloadListener.onFailed();
                return;
            }
        }

        final Request request = new Request.Builder().url(url).build();
        this.okHttpClient = new OkHttpClient();
        this.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                downloadListener.onFailed();
            }

            @Override
            public void onResponse(Response response) {
                boolean failure = false;
                InputStream is = null;
                FileOutputStream fos = null;
                byte[] buffer = new byte[100 * 1024];
                long byteCount = 0;
                long bytesTotal;
                try {
                    is = response.body().byteStream();
                    // The body stream is taken before the status check so that the finally block
                    // closes it on HTTP errors too.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    bytesTotal = response.body().contentLength();
                    fos = new FileOutputStream(output);
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        byteCount += len;
                        // Percent is bytes so far over the content length; for example, 51200 of
                        // 204800 bytes gives 25. When the length is unknown (-1), no progress is
                        // reported.
                        int percent = (int) ((float) byteCount / bytesTotal * 100);
                        if (bytesTotal > 0) downloadListener.onProgress(percent);
                    }
                    fos.flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    downloadListener.onFailed();
                    failure = true;
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (fos != null) fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // Install only follows a fully written and closed file. Any failure was already
                // reported above, so it is not reported twice.
                if (!failure) {
                    try {
                        // Only an update signed with this app's own certificate is installed.
                        PackageManager pm = context.getPackageManager();
                        PackageInfo apk = pm.getPackageArchiveInfo(output.getPath(), PackageManager.GET_SIGNATURES);
                        // An archive the package manager cannot parse yields null info and counts
                        // as a mismatch. Otherwise the full signature arrays must be equal, in
                        // order.
                        if (apk == null || !Arrays.equals(apk.signatures,
                                pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures)) {
                            throw new IOException("not signed as this app");
                        }
                        MyTools.installApk(output, context);
                        downloadListener.onSuccess();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        downloadListener.onFailed();
                    }
                }
            }
        });
    }


    public interface DownloadListener {
        void onProgress(int progress);

        void onSuccess();

        void onFailed();
    }
}
