/*
 * Connects a Cordova page to the WeChat Open SDK for sharing, login and payment. The static share,
 * login and pay methods build SDK requests from values passed in from JavaScript. When a request
 * cannot be sent, the method reports the nonzero code from its do* helper at once to a JavaScript
 * callback. When WeChat answers, it opens this activity; onCreate or onNewIntent hands the intent
 * to the SDK, which calls onResp. onResp maps the response type to the same callback names and
 * passes either a success flag or an error code and message. Every report is posted to the UI
 * thread of JsHelper.Instance.cordova's activity, so that reference must be set before any of
 * these paths run.
 */
package org.apache.cordova.core.wx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.core.JsHelper;
import org.apache.cordova.core.MyTools;

@SuppressLint("Registered")
public class MyWXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so the SDK dispatches each incoming intent
     * back to this instance's onReq and onResp.
     */
    protected IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MyTools.WX_APP_ID, false);

        // A failure here is only printed, and the activity then stays open, because finish() is
        // called only from onResp.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling setIntent means a later getIntent() returns the newest intent rather than the
        // one that first launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests that start inside WeChat are ignored; this activity only handles responses.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // finish() only schedules the close, so the rest of the method still runs and reports the
        // result.
        finish();
        String name = null;
        // Any other response type leaves name null, so no callback is made.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                name = "onLoginResult";
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                name = "onShareResult";
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                // This cast holds because the response type is the pay command.
                PayResp payResp = (PayResp) baseResp;
                System.out.print(payResp.toString());
                name = "onPayResult";
                break;
        }
        if (name != null) {
            final String finalName = name;
            String params = "";
            // An errCode of 0 means success. For example, a login whose code is abc yields
            // "1,'abc'". A failure with errCode -2 and a null errStr yields "-2,'null'", because
            // toJsString turns null into the text null.
            if (baseResp.errCode == 0) {
                params = "1";
                if(baseResp.getType()==ConstantsAPI.COMMAND_SENDAUTH){
                    params+=","+toJsString(((SendAuth.Resp) baseResp).code);
                }
            } else {
                params = baseResp.errCode + "," + toJsString(baseResp.errStr);
            }
            final String finalParams = params;
            // The JavaScript call is posted to the Cordova activity's UI thread instead of running
            // on this activity.
            JsHelper.Instance.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsHelper.Instance.executeJsFunction(finalName, finalParams);
                }
            });
        }
    }

    /**
     * 分享
     * scene 0 好友会话 1朋友圈
     * type 1文本 2链接 3图片 4原始数据转图片 5图片 6小程序链接
     * title 标题
     * desc 描述
     * value 值,文本内容 链接地址 图片地址 图片数据转的字符串 分享的文件
     */
    public static void share(final Context context, int type, int scene, String title, String desc, String value) {
        // A result of 0 only means the request reached WeChat, and the outcome arrives later
        // through onResp. Any other code is reported here right away.
        final int result = doShare(context, type, scene, title, desc, value);
        if (result != 0) {
            JsHelper.Instance.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getErrorMsg returns a quoted literal, so the params read, for example, -99,
                    // '…', with a code and a string argument.
                    JsHelper.Instance.executeJsFunction("onShareResult", result + ", " + getErrorMsg(result));
                }
            });
        }
    }

    private static int doShare(Context context, int type, int scene, String title, String desc, String value) {
        // The return codes are: -99 when WeChat is not installed, -98 for bad input, -97 when
        // sendReq refuses the request, and 0 when the request is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, MyTools.WX_APP_ID);
        if (!api.isWXAppInstalled()) {
            return -99;
        }
        WXMediaMessage msg = new WXMediaMessage();
        boolean setThumb = false;
        WXMediaMessage.IMediaObject mediaObject = null;
        WXImageObject imgObj = null;
        // A type that matches no case leaves mediaObject null, and the message is still sent.
        switch (type) {
            case 1:
                //文本消息
                mediaObject = new WXTextObject();
                ((WXTextObject) mediaObject).text = value;
                break;
            case 2:
                //链接
                mediaObject = new WXWebpageObject();
                ((WXWebpageObject) mediaObject).webpageUrl = value;
                break;
            case 3:
                //图片
                mediaObject = imgObj = new WXImageObject();
                imgObj.imagePath = value;
                try {
                    // The thumbnail keeps the aspect ratio and sets the longer side to 320. For
                    // example, 1000x500 becomes 320x(320*500/1000)=320x160. Multiplying before
                    // dividing avoids integer division truncating to 0.
                    int THUMB_SIZE = 320;
                    // decodeFile returns null for an unreadable file, and the NPE that follows is
                    // caught. The image path is still shared, and the default thumbnail is used
                    // instead.
                    Bitmap bitmap = BitmapFactory.decodeFile(value);
                    int width, height;
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    if (width > height) {
                        height = THUMB_SIZE * height / width;
                        width = THUMB_SIZE;
                    } else {
                        width = THUMB_SIZE * width / height;
                        height = THUMB_SIZE;
                    }
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    // Only the full-size bitmap is recycled; the scaled copy stays in use as the
                    // thumbnail.
                    bitmap.recycle();
                    msg.setThumbImage(thumbBmp);
                    msg.thumbData = MyTools.bmpToByteArray(thumbBmp, true);
                    setThumb = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                //图片转来的数据
                mediaObject = imgObj = new WXImageObject();
                try {
                    // Invalid Base64 returns -98 before anything is sent.
                    imgObj.imageData = Base64.decode(value.getBytes(), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    return -98;
                }
                try {
                    int THUMB_SIZE = 320;
                    // If the bytes are not a decodable image, the bitmap is null. The exception is
                    // caught, and the default thumbnail is used.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imgObj.imageData, 0, imgObj.imageData.length);
                    int width, height;
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    if (width > height) {
                        height = THUMB_SIZE * height / width;
                        width = THUMB_SIZE;
                    } else {
                        width = THUMB_SIZE * width / height;
                        height = THUMB_SIZE;
                    }
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                    msg.setThumbImage(thumbBmp);
                    msg.thumbData = MyTools.bmpToByteArray(thumbBmp, true);
                    setThumb = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // This path skips the SDK and sends an ACTION_SEND intent to a WeChat screen. Scene 0
            // picks the chat screen, any other value the timeline. It returns 0 at once, so title,
            // desc and thumbnail are not used.
            case 5:
                //图片文件，直接调起微信的分享界面
                Intent wechatIntent = new Intent();
                if (scene == 0) {
                    wechatIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                } else {
                    wechatIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                }

                wechatIntent.setAction(Intent.ACTION_SEND);
                wechatIntent.setType("image/*");
                Uri uri = Uri.fromFile(new File(value));
                wechatIntent.putExtra(Intent.EXTRA_STREAM, uri);
                JsHelper.Instance.cordova.getActivity().startActivity(wechatIntent);
                return 0;
            case 6:
                //小程序
                String[] values = value.split("~!@#");
                if (values.length >= 2) {
                    mediaObject = new WXMiniProgramObject();
                    if (values.length > 2) {
                        ((WXMiniProgramObject) mediaObject).webpageUrl = values[2];
                    }
                    ((WXMiniProgramObject) mediaObject).miniprogramType= WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                    ((WXMiniProgramObject) mediaObject).userName = values[0];
                    ((WXMiniProgramObject) mediaObject).path = values[1];
                } else {
                    return -98;
                }
                break;
        }
        // Title and description are set for every type that reaches here. Case 5 never gets this
        // far.
        msg.mediaObject = mediaObject;
        msg.title = title;
        msg.description = desc;
        // The fallback thumbnail is the wx.jpg asset. If loading it fails, the failure is only
        // printed and the message goes out without a thumbnail.
        if (!setThumb) {
            //设置缩略图
            try {
                InputStream is = JsHelper.Instance.cordova.getActivity().getAssets().open("wx.jpg");
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                msg.setThumbImage(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes each transaction id distinct, as long as calls fall in different
        // milliseconds.
        req.transaction = "transaction_" + System.currentTimeMillis();
        req.message = msg;
        // The caller's scene value is passed unchanged, with 0 for a chat and 1 for the timeline,
        // as the doc comment says.
        req.scene = scene;
        if (!api.sendReq(req)) {
            return -97;
        }
        return 0;
    }


    /**
     * 登录
     */
    public static void login(Context context) {
        final int result = doLogin(context);
        if (result != 0) {
            JsHelper.Instance.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsHelper.Instance.executeJsFunction("onLoginResult", result + ", " + getErrorMsg(result));
                }
            });
        }
    }

    private static int doLogin(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, MyTools.WX_APP_ID);
        if (!api.isWXAppInstalled()) {
            return -99;
        }
        final SendAuth.Req req = new SendAuth.Req();
        // The state is a timestamp, so each login request carries its own value.
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        if (!api.sendReq(req)) {
            return -97;
        }
        return 0;
    }

    public static void pay(Context context, String value) {
        final int result = doPay(context, value);
        if (result != 0) {
            JsHelper.Instance.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsHelper.Instance.executeJsFunction("onPayResult", result + ", " + getErrorMsg(result));
                }
            });
        }
    }

    private static int doPay(Context context, String value) {
        String data = "";
        try {
            // value must be Base64 of UTF-8 text. If the charset lookup fails, the code returns
            // 98, which matches no case in getErrorMsg, so the default message is used.
            data = new String(Base64.decode(value.getBytes(), Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 98;
        }
        String[] values = data.split("~!@#");
        //nonceStr packageValue partnerId prepayId timeStamp sign
        if (values.length == 6) {
            IWXAPI api = WXAPIFactory.createWXAPI(context, MyTools.WX_APP_ID);
            if (!api.isWXAppInstalled()) {
                return -99;
            }
            PayReq payReq = new PayReq();
            // The appId is the same constant used to create the API instance.
            payReq.appId = MyTools.WX_APP_ID;
            payReq.partnerId = values[2];
            payReq.prepayId = values[3];
            payReq.packageValue = values[1];
            payReq.nonceStr = values[0];
            payReq.timeStamp = values[4];
            payReq.sign = values[5];

            if (!api.sendReq(payReq)) {
                return -97;
            }
            return 0;
        }
        return -98;
    }
    private static String toJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Returns an already quoted literal, ready to pass as a JavaScript argument. Codes with no
     * case get the default message.
     */
    private static String getErrorMsg(int code) {
        String msg = "'未知错误'";
        switch (code) {
            case -97:
                msg = "'调起微信失败'";
                break;
            case -98:
                msg = "'参数错误'";
                break;
            case -99:
                msg = "'微信客户端未安装'";
                break;
        }
        return msg;
    }
}
