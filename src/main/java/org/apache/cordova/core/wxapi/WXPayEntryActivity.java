package org.apache.cordova.core.wxapi;

import org.apache.cordova.core.wx.MyWXEntryActivity;

// 微信支付的回调界面
public class WXPayEntryActivity extends MyWXEntryActivity {
}
