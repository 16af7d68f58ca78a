/*
 * Bridges the page in the WebView to native features. pluginInitialize registers this object as
 * the JavaScript interface "JsHelper", so page script calls its @JavascriptInterface methods
 * directly. Native results go back through executeJsFunction, which calls a named global page
 * function only if one exists. A string map is loaded from profiles.dat at start-up and rewritten
 * on every saveValue; it holds persistent settings such as the device id. Location, QQ sharing and
 * the APK update each start work here and report through page callbacks such as onGetLocation,
 * onShareResult, onDownloadProgress, onDownloadSuccess and onDownloadFailed. onMessage reacts to
 * page load events by driving a top progress bar, hiding the splash once and swapping in an error
 * page.
 */
package org.apache.cordova.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.core.wx.MyWXEntryActivity;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

/*
* js辅助方法集合
* 暴露原生方法给js
* 调用js函数
*/
public class JsHelper extends CordovaPlugin {

    /**
     * Holds the most recently initialized plugin instance; it stays null until pluginInitialize
     * has run.
     */
    static public JsHelper Instance; // 静态方法对象

    /**
     * Becomes true on the first onPageFinished, so the delayed splash hide is scheduled only once
     * per plugin instance.
     */
    private boolean inited = false; // 是否初始化
    private Dialog errorDialog = null; // 错误对话框
    private boolean needCloseErrDialog = false; // 是否需要关闭错误对话框
    /**
     * In-memory copy of profiles.dat. Changes from the page go through saveValue, which rewrites
     * the whole file each time.
     */
    private Map<String, String> profiles = new HashMap<>(); // settings
    /**
     * Non-null only while a location request is in progress. getLocation starts nothing new while
     * it is set, and it is cleared once a result is delivered or the user declines.
     */
    private LocationClient locationClient = null; // 定位
    /**
     * Set when the user is sent to the app settings screen. onResume then retries, and the next
     * fix is reported even if it is not a GPS or network fix, instead of prompting again.
     */
    private boolean needGetLocation = false; // 是否需要获取位置
    /**
     * Created lazily on the first QQ share and reused afterwards.
     */
    private Tencent mTencent = null; // 分享
    /**
     * Turns the Tencent SDK outcome into onShareResult codes. onActivityResult feeds QQ results to
     * this listener.
     */
    private IUiListener mTencentListener = new IUiListener() {
        @Override
        public void onComplete(Object o) { // 1
            executeJsFunction("onShareResult", "1");
        }

        @Override
        public void onError(UiError uiError) { // -1
            executeJsFunction("onShareResult", "-1");
        }

        @Override
        public void onCancel() { // -2
            executeJsFunction("onShareResult", "-2");
        }
    };
    /**
     * Created on the first onPageStarted, when the WebView has a measured width to size the bar.
     */
    private LoadProgress loadProgress = null;

    /**
     * Page calls to the methods below arrive on a WebView background thread, not the UI thread,
     * which is why UI work in them is posted with runOnUiThread.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void pluginInitialize() {
        Instance = this;
        SystemWebView webView = (SystemWebView) this.webView.getView();
        webView.addJavascriptInterface(this, "JsHelper");
        // Mixed content mode exists from API 21. MIXED_CONTENT_NEVER_ALLOW stops an HTTPS page
        // from loading HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Profiles must be in memory before the page can call getValue or getDeviceId.
        loadProfile();
    }

    /**
     * Returns the id stored under lsz_natvie_udid, creating it on first use from MyTools.getSign
     * over the current time in milliseconds. Because it is saved, later calls and launches return
     * the same value. If getSign throws, nothing is saved and the stored null or empty value is
     * returned.
     */
    @JavascriptInterface
    public String getDeviceId() { // 获取UDID
        String uid = this.getValue("lsz_natvie_udid");
        if (uid == null || uid.length() == 0) {
            try {
                uid = MyTools.getSign("param=" + System.currentTimeMillis());
                this.saveValue("lsz_natvie_udid", uid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return uid;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it. If no app handles it,
     * startActivity throws ActivityNotFoundException.
     */
    @JavascriptInterface
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        this.cordova.getActivity().startActivity(it);
    }

    /**
     * Falls back to an empty string when MyTools.getSign throws, so the page never gets null from
     * this call.
     */
    @JavascriptInterface
    public String getSign(String str) { // 获取加密字符串
        String sign = "";
        try {
            sign = MyTools.getSign(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    @JavascriptInterface
    public void clearCache() { // 清除缓存
        // The WebView cache is cleared on the UI thread, while the file deletions below run on the
        // calling thread without waiting for it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache();
            }
        });

        File dir = this.cordova.getActivity().getCacheDir();
        MyTools.deleteFile(dir.getAbsoluteFile());

        // External cache is touched only when external storage is mounted or not removable.
        // getExternalCacheDir can still return null, hence the check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            dir = this.cordova.getActivity().getExternalCacheDir();
            if (dir != null) {
                MyTools.deleteFile(dir.getAbsoluteFile());
            }
        }
    }

    /**
     * A null value deletes the key instead of storing it. Every call writes the whole map back to
     * disk.
     */
    @JavascriptInterface
    public void saveValue(String key, String value) { // 保存信息
        if (value == null) {
            profiles.remove(key);
        } else {
            profiles.put(key, value);
        }
        this.saveProfile();
    }

    /**
     * Returns null for a key that was never saved or was removed.
     */
    @JavascriptInterface
    public String getValue(String key) {
        return profiles.get(key);
    }

    /**
     * Everything runs on the UI thread. If locationClient is already set, the call does nothing
     * and the page waits for the earlier request's result.
     */
    @JavascriptInterface
    public void getLocation() { //获取当前位置
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (locationClient == null) {
                    locationClient = new LocationClient(cordova.getActivity());
                    LocationClientOption options = new LocationClientOption();
                    // Address and location description are requested so the result can carry
                    // country through street plus the description text.
                    options.setIsNeedAddress(true);
                    options.setIsNeedLocationDescribe(true);
                    locationClient.setLocOption(options);
                    locationClient.registerLocationListener(new BDAbstractLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // A GPS or network fix reports status 1. Any other fix reports status
                            // 0 with whatever fields it has, but only when location services are
                            // on or the user already came back from settings; otherwise the user
                            // is asked to open the app settings.
                            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                                // Clearing the client before the callback lets a later getLocation
                                // start a fresh request.
                                locationClient.stop();
                                locationClient = null;
                                needGetLocation = false;
                                // The argument list is spliced into script text, with numbers bare
                                // and text fields in single quotes, for example onGetLocation(1,
                                // 116.4, 39.9, 'A', 'B', ...).
                                executeJsFunction("onGetLocation", 1 + ", " + location.getLongitude() + ", " + location.getLatitude() + ", '"
                                        + location.getCountry() + "', '" + location.getProvince() + "', '" + location.getCity()
                                        + "', '" + location.getDistrict() + "', '" + location.getStreet() + "', '" + location.getLocationDescribe() + "'");
                            } else if (needGetLocation || MyTools.isLocServiceEnable(cordova.getActivity())) {
                                locationClient.stop();
                                locationClient = null;
                                needGetLocation = false;
                                executeJsFunction("onGetLocation", 0 + ", " + location.getLongitude() + ", " + location.getLatitude() + ", '"
                                        + location.getCountry() + "', '" + location.getProvince() + "', '" + location.getCity()
                                        + "', '" + location.getDistrict() + "', '" + location.getStreet() + "', '" + location.getLocationDescribe() + "'");
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                                builder.setMessage("获取位置信息权限被关闭，是否前往打开？");
                                builder.setTitle("提示");
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        locationClient.stop();
                                        locationClient = null;
                                        // Declining reports status 0 with zero coordinates and
                                        // null text fields, the same shape onResume uses when
                                        // services stay off.
                                        executeJsFunction("onGetLocation", "0, 0, 0, null, null, null, null, null, null");
                                    }
                                });
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // onResume sees this flag when the user returns from the
                                        // settings screen and resumes the request with the
                                        // still-existing client.
                                        needGetLocation = true;
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        cordova.getActivity().startActivity(intent);
                                    }
                                });
                                AlertDialog dlg = builder.create();
                                // Outside touches are ignored, so the user must pick one of the
                                // two buttons and one of their outcomes always follows.
                                dlg.setCanceledOnTouchOutside(false);
                                dlg.show();
                            }
                        }
                    });
                    locationClient.start();
                }
            }
        });
    }

    /**
     * Acts only after the settings prompt sent the user away. If location services are now on, the
     * existing client asks again or restarts; otherwise the page gets a status-0 result and the
     * client is discarded.
     */
    @Override
    public void onResume(boolean multitasking) {
        if (locationClient != null && needGetLocation) {
            needGetLocation = false;
            if (MyTools.isLocServiceEnable(cordova.getActivity())) {
                if (locationClient.isStarted()) {
                    locationClient.requestLocation();
                } else {
                    locationClient.start();
                }
            } else {
                executeJsFunction("onGetLocation", "0, 0, 0, null, null, null, null, null, null");
                locationClient.stop();
                locationClient = null;
            }
        }
    }

    @JavascriptInterface
    public int getAppVersion() { // 获取版本号
        return MyTools.getVersionCode(cordova.getActivity());
    }

    /**
     * With both storage permissions granted, the download starts at once. Otherwise the URL is
     * parked in MyApkUpdater.url and permission request 998 is made; onRequestPermissionResult
     * calls back here once every permission is granted.
     */
    @JavascriptInterface
    public void installAppFromUrl(String url) { // 更新版本
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MyApkUpdater loader = new MyApkUpdater(new MyApkUpdater.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    // Progress is a whole percent from 0 to 100, passed as a bare number.
                    executeJsFunction("onDownloadProgress", String.valueOf(progress));
                }

                @Override
                public void onSuccess() {
                    // A null arg makes the page function be called with no arguments.
                    executeJsFunction("onDownloadSuccess", null);
                }

                @Override
                public void onFailed() {
                    executeJsFunction("onDownloadFailed", null);
                }
            }, this.cordova.getActivity());
            loader.start(url);
        } else {
            PermissionHelper.requestPermissions(this, 998, MyTools.PERMISSIONS_STORAGE);
            MyApkUpdater.url = url;
        }
    }

    /**
     * The message goes through Cordova's plugin message bus to whichever plugin handles
     * splashscreen. Posting is done on the UI thread.
     */
    @JavascriptInterface
    public void hideSplash() { // 隐藏加载动画
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.postMessage("splashscreen", "hide");
            }
        });
    }

    @JavascriptInterface
    public void showSplash() {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.postMessage("splashscreen", "show");
            }
        });
    }

    @JavascriptInterface
    public void shareToWx(int type, int scene, String title, String description, String url) { // 分享到微信
        MyWXEntryActivity.share(this.cordova.getActivity(), type, scene, title, description, url);
    }

    /**
     * Platform 2 goes to QQ. Platforms 11 and 12 go to MyWXEntryActivity.share with type 2 and
     * scene 0 or 1. Any other value starts a plain-text ACTION_SEND intent carrying the URL as the
     * text.
     */
    @JavascriptInterface
    public void shareUrl(int platform, String title, String desc, String url) {
        switch (platform) {
            case 2:
                this.shareToQQ(title, desc, url);
                break;
            case 11: // 微信好友
                MyWXEntryActivity.share(this.cordova.getActivity(), 2, 0, title, desc, url);
                break;
            case 12: // 微信朋友圈
                MyWXEntryActivity.share(this.cordova.getActivity(), 2, 1, title, desc, url);
                break;
            default:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra("sms_body", url);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                this.cordova.getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * Only platform 1 does anything; other values are ignored without any callback.
     */
    @JavascriptInterface
    public void login(int platform) { // 微信登录
        if (1 == platform) {
            MyWXEntryActivity.login(this.cordova.getActivity());
        }
    }

    /**
     * Only platform 1 is handled; other values return without notifying the page.
     */
    @JavascriptInterface
    public void pay(int platform, String payInfo) { // 结算，微信支付
        if (1 == platform) {
            MyWXEntryActivity.pay(this.cordova.getActivity(), payInfo);
        }
    }

    /**
     * Returns the text of the first clip item. It returns null when there is no clipboard service,
     * no clip, no items or no text in the item.
     */
    @JavascriptInterface
    public String getClipboardData() {
        ClipboardManager clipboard = (ClipboardManager) this.cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.getText();
                    return text != null ? text.toString() : null;
                }
            }
        }
        return null;
    }

    /**
     * Every activity result is forwarded to Tencent, which dispatches QQ share outcomes to
     * mTencentListener. Results reach this plugin because shareToQQ set it as the activity result
     * callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Tencent.onActivityResultData(requestCode, resultCode, intent, this.mTencentListener);
    }

    private void shareToQQ(String title, String description, String url) { // 发布到QQ
        if (this.mTencent == null)
            this.mTencent = Tencent.createInstance(MyTools.QQ_APP_ID, this.cordova.getActivity());
        // Without QQ installed, the page gets -1 right away, the same code as an SDK error.
        if (!this.mTencent.isQQInstalled(this.cordova.getActivity())) {
            Toast.makeText(this.cordova.getContext(), "QQ客户端未安装！", Toast.LENGTH_LONG).show();
            executeJsFunction("onShareResult", "-1");
        } else {
            Bundle params = new Bundle();
            // The default share type is a link card with title, summary and app name. The target
            // URL is only added when one is given.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, MyTools.APP_NAME);
            if (url != null) params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
            // Must come before shareToQQ so that the result of the QQ activity is routed to
            // onActivityResult.
            this.cordova.setActivityResultCallback(this);
            this.mTencent.shareToQQ(this.cordova.getActivity(), params, this.mTencentListener);
        }
    }

    /**
     * Builds a javascript: URL that calls the function only if typeof reports a function, so a
     * page without the handler ignores the callback. arg is inserted verbatim as the argument
     * list; for example onShareResult with "-2" gives javascript:if(typeof onShareResult ==
     * 'function')onShareResult(-2);.
     */
    private void doExecuteJsFunction(String function, String arg) {
        if (arg == null) {
            webView.getEngine().loadUrl("javascript:if(typeof " + function + " == 'function')" + function + "();", false);
        } else {
            webView.getEngine().loadUrl("javascript:if(typeof " + function + " == 'function')" + function + "(" + arg + ");", false);
        }
    }

    /**
     * Callable from any thread. On the main looper it runs at once; otherwise it is posted to the
     * UI thread, because the WebView must be driven from there. Callers include SDK callbacks, the
     * download worker thread and JavaScript interface calls.
     */
    public void executeJsFunction(final String function, final String arg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.doExecuteJsFunction(function, arg);
        } else {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doExecuteJsFunction(function, arg);
                }
            });
        }
    }

    /**
     * Serializes the whole map as one JSON object into profiles.dat in the app's internal files
     * directory. IO and JSON errors are printed, and the in-memory map keeps its new content
     * either way.
     */
    private void saveProfile() {
        try {
            JSONObject obj = new JSONObject();
            for (HashMap.Entry<String, String> entry : profiles.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }

            File dat = new File(this.webView.getContext().getFilesDir(), "profiles.dat");
            if (dat.exists()) dat.delete();
            if (dat.createNewFile()) {
                try (FileWriter writer = new FileWriter(dat)) {
                    writer.write(obj.toString());
                }
            }
        } catch (JSONException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resumes the parked download only when all of these hold: the request code is 998, a URL is
     * pending and every permission was granted. A single denial returns and leaves the URL
     * pending.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == 998 && MyApkUpdater.url != null && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return;
            }
            this.installAppFromUrl(MyApkUpdater.url);
        }
    }

    /**
     * Reads profiles.dat back into the map and replaces its contents only after the JSON parses. A
     * missing or empty file leaves the map as it is, and read or parse errors are printed and
     * ignored.
     */
    private void loadProfile() {
        try {
            File dat = new File(this.webView.getContext().getFilesDir(), "profiles.dat");
            if (dat.exists() && dat.length() > 0) {
                FileReader reader = new FileReader(dat);
                char[] buffer = new char[(int) dat.length()];
                reader.read(buffer, 0, (int) dat.length());
                reader.close();
                JSONObject obj = new JSONObject(new String(buffer));
                this.profiles.clear();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = obj.getString(key);
                    this.profiles.put(key, value);
                }
            }
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles Cordova plugin messages. Page start shows and resets the progress bar. Page finish
     * completes the bar and, on the first finish only, hides the splash after 2 seconds. A load
     * error replaces the page with the bundled error page. The method always returns null.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("onPageStarted")) {
            if (this.loadProgress == null) {
                this.loadProgress = new LoadProgress();
                this.loadProgress.create();
            }
            this.loadProgress.start();
        } else if (id.equals("onPageFinished")) {
            this.loadProgress.stop();

            if (this.errorDialog != null && this.needCloseErrDialog) {
                this.errorDialog.dismiss();
            }
            if (!this.inited) {
                this.inited = true;
                // The 2 second wait runs on its own thread, then hops back to the UI thread to
                // post the hide message.
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.postMessage("splashscreen", "hide");
                                }
                            });
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }.start();
            }
        } else if (id.equals("onReceivedError")) {
            // data is a JSON object whose url field names the page that failed to load.
            final JSONObject jsonObject = (JSONObject) data;
            this.needCloseErrDialog = false;
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    // www/error.html is used as a String.format template taking the title,
                    // message, failed URL and button label, in that order.
                    try (InputStream in = cordova.getContext().getAssets().open("www/error.html")) {
                        byte[] buffer = new byte[in.available()];
                        in.read(buffer);
                        String html = new String(buffer, "UTF-8");
                        html = String.format(html, "错误", "加载失败", jsonObject.getString("url"), "重新加载");
                        ((SystemWebView) webView.getView()).loadData(html, "text/html", "UTF-8");
                    } catch (IOException | JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else if (id.equals("onPageStarted")) {
            this.needCloseErrDialog = true;
        }
        return null;
    }

    /**
     * A thin green-on-gray horizontal bar shown in a popup at the top of the visible WebView area
     * while a page loads. create must run once before start and stop are used.
     */
    private class LoadProgress {
        private ProgressBar progressBar;
        private PopupWindow popupWindow;
        private boolean running = false;

        void create() {
            this.progressBar = new ProgressBar(cordova.getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            this.progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.progressBar.setMax(100);
            ClipDrawable d = new ClipDrawable(new ColorDrawable(Color.GREEN), Gravity.START, ClipDrawable.HORIZONTAL);
            this.progressBar.setProgressDrawable(d);
            this.progressBar.setBackgroundColor(Color.GRAY);
            // 创建popupWindows
            int height = 5;
            // The popup is 5 pixels high, as wide as the WebView at creation time, and does not
            // take focus.
            this.popupWindow = new PopupWindow(this.progressBar, webView.getView().getWidth(), height, false);
        }

        /**
         * Each call resets progress to 0. The popup and timer are only set up when not already
         * running, so a repeated page start just restarts the fill.
         */
        private void start() {
            progressBar.setProgress(0);
            if (!running) {
                Rect rect = new Rect();
                webView.getView().getGlobalVisibleRect(rect);
                this.popupWindow.showAtLocation(webView.getView(), Gravity.TOP, 0, rect.top);
                // Every 500 ms, on the UI thread, the timer closes a third of the remaining gap
                // with integer division: 0, 33, 55, 70, 80, 86... It stalls at 98 and so never
                // reaches 100 by itself. Once running is false, it dismisses the popup and cancels
                // itself.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!running) {
                                    popupWindow.dismiss();
                                    t.cancel();
                                } else {
                                    int val = progressBar.getProgress();
                                    progressBar.setProgress(val + (100 - val) / 3);
                                }
                            }
                        });
                    }
                }, 0, 500);
                running = true;
            }
        }

        /**
         * Fills the bar to 100. The popup is dismissed by the next timer tick, up to 500 ms later.
         */
        private void stop() {
            running = false;
            progressBar.setProgress(100);
        }
    }
}
