/*
 * Static helpers the app shares: a lowercase MD5 hex digest of a UTF-8 string, recursive deletion,
 * checks of the location service and version code, starting the package installer for a file, and
 * PNG encoding of a bitmap. None of them keeps state, and each takes any Context it needs from the
 * caller; the constants hold the app's identifiers and the two storage permissions, which are
 * requested together.
 */
package org.apache.cordova.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;

/*
* 工具方法集合
*/
public class MyTools {

    public static final String WX_APP_ID = "wx0000000000000000"; // 微信 AppID（占位）
    public static final String QQ_APP_ID = "1000000000"; // QQ AppID（占位）
    public static final String APP_NAME = "xhd"; // 应用名称
    /**
     * InstallTest compares a requested permission array with this one element by element, so the
     * order matters.
     */
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String getSign(String str) throws Exception { // MD5，小写十六进制
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns the signed byte into 0..255, so %02x always gives two
            // digits: a byte of -1 becomes ff, not ffffffff. The 16 digest bytes give 32
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void deleteFile(File file) { // 删除文件或目录
        // listFiles returns null for a plain file or an unreadable path, so the recursion stops
        // there and only delete runs. Children are deleted first because a directory must be empty
        // before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static boolean isLocServiceEnable(Context context) { // 定位服务是否打开
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so a device with only network location switched on still
        // counts as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static int getVersionCode(Context context) { // 版本号
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            // Returns 0 as the version when the package lookup fails.
            return 0;
        }
    }

    public static void installApk(File file, Context context) { // 调起安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets the install screen start even when the context passed in is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) { // 图片转字节
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 100. Recycling afterwards is fine because
        // compress has already written every byte into the stream.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
