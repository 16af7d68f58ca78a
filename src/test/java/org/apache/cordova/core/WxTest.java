package org.apache.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.core.wx.MyWXEntryActivity;
import org.apache.cordova.core.wxapi.WXEntryActivity;
import org.apache.cordova.core.wxapi.WXPayEntryActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The real WeChat SDK, on a device without WeChat. */
public class WxTest extends AppTest {
    private static final String MISSING = "-99, '微信客户端未安装'";

    static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void withoutWeChatEachCallReportsNotInstalled() {
        helper.shareToWx(2, 0, "title", "desc", "https://example.com");
        assertEquals(js("onShareResult", MISSING), lastUrl());
        helper.shareUrl(11, "title", "desc", "https://example.com");
        assertEquals(js("onShareResult", MISSING), lastUrl());
        helper.login(1);
        assertEquals(js("onLoginResult", MISSING), lastUrl());
        helper.pay(1, base64("n~!@#p~!@#partner~!@#prepay~!@#123~!@#sign"));
        assertEquals(js("onPayResult", MISSING), lastUrl());
        helper.pay(1, base64("n~!@#p~!@#partner"));
        assertEquals(js("onPayResult", "-98, '参数错误'"), lastUrl());
    }

    private String reply(Class<? extends MyWXEntryActivity> type, BaseResp resp) {
        MyWXEntryActivity entry = Robolectric.buildActivity(type).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        return lastUrl();
    }

    @Test
    public void weChatRepliesReachThePage() {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "code1";
        assertEquals(js("onLoginResult", "1,'code1'"), reply(WXEntryActivity.class, login));
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertEquals(js("onShareResult", "-2,'null'"), reply(WXEntryActivity.class, share));
        share.errCode = BaseResp.ErrCode.ERR_COMM;
        share.errStr = "it's";
        assertEquals(js("onShareResult", "-1,'it\\u0027s'"), reply(WXEntryActivity.class, share));
        assertEquals(js("onPayResult", "1"), reply(WXPayEntryActivity.class, new PayResp()));
    }
}
