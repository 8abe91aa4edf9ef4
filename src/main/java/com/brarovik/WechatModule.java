/*
 * Bridges the WeChat SDK into React Native: JavaScript calls check installation, start login,
 * share a web page link to a chat or the timeline, or launch payment, each by building an SDK
 * request and passing it to the IWXAPI created in initialize. WeChat replies arrive as intents
 * that must be passed to the static handleIntent. It hands each one to every live module's API,
 * with that module as the event handler. onResp then turns each reply into a JavaScript event
 * through emitEvent. Any call that uses mApi needs initialize to have run first.
 */
package com.brarovik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WechatModule extends MyReactJavaModule implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
    /**
     * Holds every initialized module so the static handleIntent can reach them; a module joins in
     * initialize and leaves in onCatalystInstanceDestroy.
     */
    private static ArrayList<WechatModule> mModules = new ArrayList<WechatModule>();

    private ReactApplicationContext mReactContext;
    private IWXAPI mApi;

    WechatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();

        // regToWechat assigns mApi before the module is added to mModules, so handleIntent never
        // meets a module without an API; a failed registration is only logged and the module is
        // still added.
        if (!regToWechat())
            System.out.println("====== Failed to register app to Wechat.");
        mModules.add(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        mModules.remove(this);
    }

    /**
     * Static entry point for intents coming back from WeChat; each live module's API receives the
     * intent with that module as the IWXAPIEventHandler for the result.
     */
    public static void handleIntent(Intent intent) {
        for (WechatModule module : mModules)
            module.mApi.handleIntent(intent, module);
    }

    /**
     * Exposes the SDK error codes under these names so JavaScript can compare them with the
     * numeric reason in wechatAuthFailed events; ERR_UNSUPPORTED maps to the SDK's ERR_UNSUPPORT.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("ERR_COMM", BaseResp.ErrCode.ERR_COMM);
        constants.put("ERR_USER_CANCEL", BaseResp.ErrCode.ERR_USER_CANCEL);
        constants.put("ERR_SENT_FAILED", BaseResp.ErrCode.ERR_SENT_FAILED);
        constants.put("ERR_AUTH_DENIED", BaseResp.ErrCode.ERR_AUTH_DENIED);
        constants.put("ERR_UNSUPPORTED", BaseResp.ErrCode.ERR_UNSUPPORT);
        constants.put("ERR_BAN", BaseResp.ErrCode.ERR_BAN);
        return constants;
    }

    private boolean regToWechat() {
        mApi = WXAPIFactory.createWXAPI(mReactContext, APP_ID, false);
        return mApi.registerApp(APP_ID);
    }

    @ReactMethod
    public void isWechatInstalled(Callback callback) {
        callback.invoke(mApi.isWXAppInstalled());
    }

    @ReactMethod
    public void requestAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The build display string is sent as state and compared in onResp, where a successful
        // auth reply with a different state is dropped without any event.
        req.state = Build.DISPLAY;
        mApi.sendReq(req);
    }

    @ReactMethod
    public void shareUrlToTimeline(String webpageUrl, String title, String summary, boolean useAppIcon) {
        shareUrl(webpageUrl, title, summary, useAppIcon, SendMessageToWX.Req.WXSceneTimeline);
    }

    @ReactMethod
    public void shareUrlToSession(String webpageUrl, String title, String summary, boolean useAppIcon) {
        shareUrl(webpageUrl, title, summary, useAppIcon, SendMessageToWX.Req.WXSceneSession);
    }

    private void shareUrl(String webpageUrl, String title, String summary, boolean useAppIcon, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = summary;
        // bmpToByteArray recycles the decoded bitmap after encoding it, so it is decoded afresh on
        // every share.
        int resId = useAppIcon ? R.mipmap.ic_launcher : R.drawable.map_pin;
        Bitmap icon = BitmapFactory.decodeResource(mReactContext.getResources(), resId);
        message.thumbData = bmpToByteArray(icon);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond suffix gives each request its own transaction tag, e.g.
        // webPage123456789.
        req.transaction = "webPage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        mApi.sendReq(req);
    }

    @ReactMethod
    public void pay(String prepayId, String apiKey) {
        PayReq payReq = new PayReq();
        payReq.appId = APP_ID;
        payReq.partnerId = PARTNER_ID;
        payReq.prepayId = prepayId;
        payReq.packageValue = "Sign=WXPay";
        // A UUID without its four hyphens leaves a 32-character hex nonce.
        payReq.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Whole seconds after adding 28,800,000 ms, e.g. (1,000,000,000,000 + 28,800,000) / 1000 =
        // 1000028800.
        payReq.timeStamp = Long.toString((System.currentTimeMillis() + 28800000L) / 1000L);
        // Signing must come after every other field is set, because calculateSign reads them back
        // from the request.
        payReq.sign = calculateSign(payReq, apiKey);

        mApi.sendReq(payReq);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Auth success sends authCode, and auth failure sends the numeric errCode as reason. Pay
     * success has no payload, and only ERR_COMM emits wechatPayFailed with errStr, so other pay
     * errors, such as a cancel, emit nothing. Share success emits an event, while share failures
     * other than a user cancel are only logged.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                if (authResp.state.equals(Build.DISPLAY)) {
                    WritableMap params = Arguments.createMap();
                    params.putString("authCode", authResp.code);
                    emitEvent("wechatAuthSucceeded", params);
                }
            } else {
                WritableMap params = Arguments.createMap();
                params.putInt("reason", authResp.errCode);
                emitEvent("wechatAuthFailed", params);
            }
        } else if (resp instanceof PayResp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                emitEvent("wechatPaySucceeded", null);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                WritableMap params = Arguments.createMap();
                params.putString("reason", resp.errStr);
                emitEvent("wechatPayFailed", params);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                emitEvent("wechatShareSucceeded", null);
            } else if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                System.out.println("====== Wechat share failed, error code = " + resp.errCode + ", "+ resp.errStr);
            }
        }
    }

    /**
     * Joins the six request fields with ampersands in ascending key order, appends the API key
     * last, and hashes the bytes with UtilModule.getMD5; any change to key names or order changes
     * the signature.
     */
    private String calculateSign(PayReq req, String apiKey) {
        String signSrc = "appid=" + req.appId
                + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId
                + "&timestamp=" + req.timeStamp
                + "&key=" + apiKey;

        return UtilModule.getMD5(UtilModule.getBytes(signSrc));
    }

    /**
     * Encodes as PNG at quality 100 and then recycles the bitmap, so the caller must not use it
     * afterwards; a failure to close the stream is printed and the bytes are still returned.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        bmp.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getName() {
        return "WechatModule";
    }
}
