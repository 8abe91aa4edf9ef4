/*
 * Runs Xiaomi account OAuth for React Native: requestAuth starts the authorization flow from the
 * current activity and hands the resulting future to waitFutureResult. That method cancels any
 * earlier wait, then blocks on the future on an AsyncTask background thread. The outcome is
 * reported on the main thread as xiaomiAuthSucceeded with the code, or xiaomiAuthFailed with a
 * reason string. mWaitResultTask is the one shared handle that cancelAuthTask and module teardown
 * use to stop a pending wait.
 */
package com.brarovik;

import android.accounts.OperationCanceledException;
import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;

public class XiaomiModule extends MyReactJavaModule {
    private static final long APP_ID = 0L;
    private static final String redirectUri = "https://auth.example/mdm/xiaomiLogin";

    private ReactApplicationContext mReactContext;
    /**
     * Null until the first requestAuth; only the latest wait task is kept here.
     */
    private AsyncTask mWaitResultTask = null;

    public XiaomiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        cancelAuthTask();
    }

    @ReactMethod
    public void requestAuth() {
        int[] scope = { 1 };
        XiaomiOAuthFuture<XiaomiOAuthResults> future = new XiaomiOAuthorize()
                .setAppId(APP_ID)
                .setRedirectUrl(redirectUri)
                .setScope(scope)
                .startGetOAuthCode(mReactContext.getCurrentActivity());
        waitFutureResult(future);
    }

    @ReactMethod
    public void cancelAuthTask() {
        // Cancels only a task that is not already cancelled or finished. cancel(true) may
        // interrupt the blocked getResult, and a cancelled AsyncTask skips onPostExecute, so no
        // event is sent for it.
        if (mWaitResultTask != null &&
                !mWaitResultTask.isCancelled() &&
                mWaitResultTask.getStatus() != AsyncTask.Status.FINISHED) {
            mWaitResultTask.cancel(true);
        }
    }

    private <V> void waitFutureResult(final XiaomiOAuthFuture<V> future) {
        // Cancelling first keeps at most one wait in flight, so an older flow cannot emit an event
        // after a newer one starts.
        cancelAuthTask();
        mWaitResultTask = new AsyncTask<Void, Void, V>() {
            // Holds whichever caught exception getResult threw, for onPostExecute to read on the
            // main thread.
            Exception e;

            @Override
            protected V doInBackground(Void... params) {
                V result = null;
                try {
                    // getResult blocks until the flow ends, which is why it runs in
                    // doInBackground; only these three exception types are caught.
                    result = future.getResult();
                } catch (IOException e) {
                    this.e = e;
                } catch (OperationCanceledException e) {
                    this.e = e;
                } catch (XMAuthericationException e) {
                    this.e = e;
                }
                return result;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(V result) {
                WritableMap params = Arguments.createMap();
                // Three outcomes are possible: a non-null result, a caught exception whose type
                // picks the reason text, or neither. Each failure path sends its own reason
                // string.
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        params.putString("authCode", ((XiaomiOAuthResults) result).getCode());
                        emitEvent("xiaomiAuthSucceeded", params);
                    } else {
                        params.putString("reason", "小米帐号登录失败");
                        emitEvent("xiaomiAuthFailed", params);
                    }
                } else if (e!= null) {
                    if (e instanceof IOException) {
                        params.putString("reason", "网络异常，小米帐号登录失败");
                    } else if (e instanceof OperationCanceledException) {
                        params.putString("reason", "操作已被取消，小米帐号登录失败");
                    } else {
                        params.putString("reason", "小米帐号登录失败");
                    }
                    emitEvent("xiaomiAuthFailed", params);
                } else {
                    params.putString("reason", "未获得返回结果，小米帐号登录失败");
                    emitEvent("xiaomiAuthFailed", params);
                }
            }
        }.execute();
    }

    @Override
    public String getName() {
        return "XiaomiModule";
    }
}
