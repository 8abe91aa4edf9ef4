package com.brarovik.wxapi;

/**
 * WeChat sends its pay results here; they go on to the WechatModules as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
