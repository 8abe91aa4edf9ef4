/*
 * Lets JavaScript start Android activities, by class name or by intent action, each time with one
 * string extra, and answers a synchronous capability query. Failures such as an unknown class name
 * are swallowed, so nothing happens and nothing is reported.
 */
package com.brarovik;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

/**
 * Open activity
 *
 */

public class IntentModule extends MyReactJavaModule {
  private ReactApplicationContext mReactContext;

  public IntentModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return "IntentModule";
  }

  @ReactMethod
  public void startActivityFromJS(String className, String markName, String markValue) {
    try {
      Activity currentActivity = getCurrentActivity();

      // Without a foreground activity the call does nothing.
      if (currentActivity != null) {
        Intent intent = new Intent(currentActivity, Class.forName(className));

        intent.putExtra(markName, markValue);
        currentActivity.startActivity(intent);
      }
    } catch (Exception e) {
    }
  }

  @ReactMethod
  public void startActivityFromJSByAction(String action, String markName, String markValue) {
    try {
      Activity currentActivity = getCurrentActivity();

      if (currentActivity != null) {
        Intent intent = new Intent(action);

        intent.putExtra(markName, markValue);
        currentActivity.startActivity(intent);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Blocking synchronous method, so JavaScript gets the boolean as a direct return value; it is
   * always true.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isSupportPermissionDesc() {
    return isMiui11SdkSupported();
  }

  public boolean isMiui11SdkSupported() {
    return true;
  }
}
