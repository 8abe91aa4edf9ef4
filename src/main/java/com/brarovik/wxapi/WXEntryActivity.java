package com.brarovik.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.brarovik.WechatModule;

/**
 * WeChat sends its sign-in and share results here; they go on to the WechatModules.
 */
public class WXEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WechatModule.handleIntent(getIntent());
    finish();
  }
}
