/*
 * Tests JsHelper's WeChat paths with WeChat reported as installed. A shadow of WXAPIFactory
 * returns a proxy IWXAPI: its sendReq records each request and returns accepts, isWXAppInstalled
 * answers true, and any other method gets false. Tests take the recorded requests in order and
 * check the scene, message fields, thumbnails, and the login and pay requests. They also check the
 * failure call the page receives when accepts is false or the input cannot be parsed.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** WeChat installed: the SDK's factory hands out an api that keeps what it is sent. */
@Config(shadows = WxShareTest.WeChat.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public class WxShareTest extends AppTest {

    @Implements(WXAPIFactory.class)
    public static class WeChat {
        /**
         * Static and cleared before each test, since the proxy is created inside the app and has
         * no link to the test instance.
         */
        static final List<BaseReq> sent = new ArrayList<>();
        static boolean accepts;

        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId) {
            // The SDK package is listed in instrumentedPackages, which lets this shadow replace
            // the factory method the app calls.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                            return accepts;
                        }
                        // Every method except sendReq answers true only if it is isWXAppInstalled,
                        // so the installation check always sees WeChat as present.
                        return method.getName().equals("isWXAppInstalled");
                    });
        }
    }

    @Before
    public void installWeChat() {
        WeChat.sent.clear();
        WeChat.accepts = true;
    }

    private WXMediaMessage sentMessage(int scene) {
        // remove(0) takes requests in the order they were sent. It throws, failing the test, if
        // nothing was sent.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChat.sent.remove(0);
        assertEquals(scene, req.scene);
        return req.message;
    }

    private static Bitmap thumbnail(WXMediaMessage message) {
        // thumbData holds encoded image bytes; decoding them lets the test check pixel sizes.
        return BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length);
    }

    @Test
    public void linkAndTextShares() {
        // Platform 12 sends a webpage to scene 1. Further down, shareToWx type 1 sends text to the
        // scene given in its second argument, here 0.
        helper.shareUrl(12, "title", "desc", "https://example.com/a");
        WXMediaMessage link = sentMessage(1);
        assertEquals("title", link.title);
        assertEquals("desc", link.description);
        assertEquals("https://example.com/a", ((WXWebpageObject) link.mediaObject).webpageUrl);
        assertEquals(64, thumbnail(link).getWidth());

        helper.shareToWx(1, 0, "title", "desc", "hello");
        assertEquals("hello", ((WXTextObject) sentMessage(0).mediaObject).text);
    }

    @Test
    public void imageSharesGetScaledThumbnail() throws Exception {
        File image = new File(activity.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1280×960 image whose thumbnail must come out 320×240, a quarter on each side,
            // keeping the 4:3 shape.
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        helper.shareToWx(3, 0, "title", "desc", image.getPath());
        Bitmap thumb = thumbnail(sentMessage(0));
        assertEquals(320, thumb.getWidth());
        assertEquals(240, thumb.getHeight());

        byte[] png = Files.readAllBytes(image.toPath());
        // Type 4 takes the image as base64 text. The decoded bytes must equal the file, and the
        // thumbnail must get the same 240-pixel height.
        helper.shareToWx(4, 0, "title", "desc", Base64.getEncoder().encodeToString(png));
        WXMediaMessage data = sentMessage(0);
        assertArrayEquals(png, ((WXImageObject) data.mediaObject).imageData);
        assertEquals(240, thumbnail(data).getHeight());
        // Text that is not valid base64 makes the page get -98 with the parameter error message.
        helper.shareToWx(4, 0, "title", "desc", "not base64!");
        assertEquals(js("onShareResult", "-98, '参数错误'"), lastUrl());
    }

    @Test
    public void miniProgramShare() {
        // Mini-program content is the user name, path and fallback URL joined by ~!@#. A single
        // part, as in the second call, gives -98.
        helper.shareToWx(6, 0, "title", "desc", "gh_user~!@#pages/index~!@#https://example.com");
        WXMiniProgramObject mini = (WXMiniProgramObject) sentMessage(0).mediaObject;
        assertEquals("gh_user", mini.userName);
        assertEquals("pages/index", mini.path);
        assertEquals("https://example.com", mini.webpageUrl);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);

        helper.shareToWx(6, 0, "title", "desc", "gh_user");
        assertEquals(js("onShareResult", "-98, '参数错误'"), lastUrl());
    }

    @Test
    public void imageIntentShareOpensWeChatScreens() {
        // Type 5 skips the api and opens WeChat's screens by component: scene 0 goes to ShareImgUI
        // and scene 1 to ShareToTimeLineUI.
        helper.shareToWx(5, 0, "title", "desc", "/sdcard/a.png");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chat.getAction());
        assertEquals("image/*", chat.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/a.png")), chat.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", chat.getComponent().getClassName());
        helper.shareToWx(5, 1, "title", "desc", "/sdcard/a.png");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndPaySendTheirRequests() {
        helper.login(1);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChat.sent.remove(0)).scope);

        // The pay argument is base64 of six ~!@#-separated fields in the order nonce, package,
        // partner, prepay id, timestamp and sign. The app id must equal MyTools.WX_APP_ID.
        helper.pay(1, WxTest.base64("nonce~!@#Sign=WXPay~!@#partner~!@#prepay~!@#1700000000~!@#sign"));
        PayReq pay = (PayReq) WeChat.sent.remove(0);
        assertEquals(MyTools.WX_APP_ID, pay.appId);
        assertEquals("nonce", pay.nonceStr);
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals("partner", pay.partnerId);
        assertEquals("prepay", pay.prepayId);
        assertEquals("1700000000", pay.timeStamp);
        assertEquals("sign", pay.sign);
        // Login and pay each sent exactly one request.
        assertTrue(WeChat.sent.isEmpty());
    }

    @Test
    public void refusedRequestReportsFailure() {
        // With sendReq returning false, both share and login answer -97.
        WeChat.accepts = false;
        helper.shareToWx(2, 0, "title", "desc", "https://example.com");
        assertEquals(js("onShareResult", "-97, '调起微信失败'"), lastUrl());
        helper.login(1);
        assertEquals(js("onLoginResult", "-97, '调起微信失败'"), lastUrl());
    }
}
