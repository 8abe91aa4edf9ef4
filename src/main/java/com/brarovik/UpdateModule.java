/*
 * Exposes updateApk to JavaScript. It hands the download URL, version name and both callbacks to
 * DownloadApk.downloadAPK, together with the React context kept at construction, and leaves
 * reporting success or failure to that call.
 */
package com.brarovik;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;

public class UpdateModule extends MyReactJavaModule {

    private ReactContext mContext;

    public UpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mContext = reactContext;
    }

    @ReactMethod
    public void updateApk(String url, String versionName, final Callback onSuccess, final Callback onFailure) {
        DownloadApk.downloadAPK(mContext, url, versionName, onSuccess, onFailure);
    }

    @Override
    public String getName() {
        return "UpdateModule";
    }
}
