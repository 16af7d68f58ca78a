package org.apache.cordova.core.wxapi;

import org.apache.cordova.core.wx.MyWXEntryActivity;

// 微信登录、分享的回调界面
public class WXEntryActivity extends MyWXEntryActivity {
}
