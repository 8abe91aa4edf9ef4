/*
 * Drives WechatModule under Robolectric against a pretend WeChat. Each test installs
 * com.tencent.mm and calls a module method. It then decodes, through received(), the intent the
 * SDK started. Last, it plays WeChat's reply with answer() and checks the event the module raised
 * through Host's event or find. Requests and replies share Robolectric's started-activity queue.
 * Every request therefore has to be read before answer() runs, since answer() takes the next
 * queued intent too.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.brarovik.wxapi.WXEntryActivity;
import com.brarovik.wxapi.WXPayEntryActivity;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * WeChat is not rebuilt: a plain stand-in does its part. It is a com.tencent.mm package in
 * Robolectric's package manager, reads the requests the SDK starts it with, and sends each test's
 * own answer back to the app's entry activities through the SDK's message channel.
 */
public class WechatTest extends Host {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Reports com.tencent.mm as its package name and passes everything else to the application;
   * answer() sends replies through it so they go out under WeChat's package.
   */
  private final ContextWrapper weChat = new ContextWrapper(app) {
    @Override
    public String getPackageName() {
      return "com.tencent.mm";
    }
  };
  private WechatModule wechat;

  @Before
  public void getModule() {
    wechat = module("WechatModule");
  }

  /**
   * Registering com.tencent.mm with Robolectric's package manager is what turns isWechatInstalled
   * from false to true. The metadata names a pay entry class under the SDK's build-info key, but
   * received() checks only the started package, not that class.
   */
  private void installWeChat() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = "com.tencent.mm";
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** What WeChat was started with. */
  private Bundle received() {
    // getNextStartedActivity removes the oldest started intent and gives null when none is queued,
    // so a module call that started nothing fails here with a NullPointerException.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
    return intent.getExtras();
  }

  /**
   * Sends resp as com.tencent.mm to the given entry activity of this app, with the message token
   * in both args and bundle. Robolectric only queues the intent that send starts, so the last step
   * takes it off the queue and runs the entry activity through create, start and resume with it.
   */
  private void answer(BaseResp resp, Class<? extends Activity> entry) {
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = entry.getName();
    args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
    args.bundle = new Bundle();
    args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    resp.toBundle(args.bundle);
    MMessageActV2.send(weChat, args);
    Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
  }

  @Test
  public void constantsAndInstalled() {
    Map<String, Object> constants = wechat.getConstants();
    assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, constants.get("ERR_AUTH_DENIED"));
    assertEquals(BaseResp.ErrCode.ERR_UNSUPPORT, constants.get("ERR_UNSUPPORTED"));
    assertEquals(6, constants.size());

    // The lambdas write into an array because they can't assign locals. The first check runs
    // before installWeChat, so it must see false.
    Object[] installed = new Object[2];
    wechat.isWechatInstalled(a -> installed[0] = a[0]);
    installWeChat();
    wechat.isWechatInstalled(a -> installed[1] = a[0]);
    assertEquals(false, installed[0]);
    assertEquals(true, installed[1]);
  }

  @Test
  public void signIn() throws Exception {
    installWeChat();
    wechat.requestAuth();
    SendAuth.Req req = new SendAuth.Req(received());
    assertEquals("snsapi_userinfo", req.scope);
    assertEquals(Build.DISPLAY, req.state);

    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = "code-42";
    resp.state = req.state;
    answer(resp, WXEntryActivity.class);
    assertEquals("code-42", ((ReadableMap) event("wechatAuthSucceeded")).getString("authCode"));

    // The same resp, now with ERR_AUTH_DENIED, goes through a second WXEntryActivity. Here the
    // failure reason is the int errCode, whereas a failed payment reports the errStr text.
    resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
    answer(resp, WXEntryActivity.class);
    assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, ((ReadableMap) event("wechatAuthFailed")).getInt("reason"));
  }

  @Test
  public void shareToTimelineAndSession() throws Exception {
    installWeChat();
    // Besides scene, URL, title and summary, the request must carry a non-empty thumbnail, though
    // no image is passed.
    wechat.shareUrlToTimeline("https://example.com/a", "Title", "Summary", true);
    SendMessageToWX.Req req = new SendMessageToWX.Req(received());
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    assertEquals("Title", req.message.title);
    assertEquals("Summary", req.message.description);
    assertTrue(req.message.thumbData.length > 0);

    wechat.shareUrlToSession("https://example.com/b", "T", "S", false);
    assertEquals(SendMessageToWX.Req.WXSceneSession, new SendMessageToWX.Req(received()).scene);

    SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    answer(resp, WXEntryActivity.class);
    assertNull(event("wechatShareSucceeded"));
  }

  @Test
  public void paySignedAndItsResults() throws Exception {
    installWeChat();
    wechat.pay("prepay-7", "api-key");
    PayReq req = new PayReq();
    req.fromBundle(received());
    assertEquals("prepay-7", req.prepayId);
    assertEquals("Sign=WXPay", req.packageValue);
    // The expected sign is the MD5, through UtilModule, of the fields as key=value pairs in
    // alphabetical key order joined by &, followed by &key=api-key. appId, nonceStr, partnerId and
    // timeStamp are read back from the request because only prepay-7 and the key come from the
    // test.
    assertEquals(UtilModule.getMD5(UtilModule.getBytes("appid=" + req.appId + "&noncestr=" + req.nonceStr
        + "&package=Sign=WXPay&partnerid=" + req.partnerId + "&prepayid=prepay-7&timestamp="
        + req.timeStamp + "&key=api-key")), req.sign);

    PayResp resp = new PayResp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    answer(resp, WXPayEntryActivity.class);
    // Success is only checked as raised, through find, not for its content.
    assertTrue(find("wechatPaySucceeded") != null);

    resp.errCode = BaseResp.ErrCode.ERR_COMM;
    resp.errStr = "declined";
    answer(resp, WXPayEntryActivity.class);
    assertEquals("declined", ((ReadableMap) event("wechatPayFailed")).getString("reason"));
  }
}
