/*
 * Builds the app's React Native host from three packages, with developer support off and "index"
 * as the JS entry module. On start it records itself as the static context, sets up SoLoader,
 * upgrades the local database when LocalStore reports that one is due, and registers with MiPush.
 */
package com.brarovik;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.MyMainReactPackage;
import com.facebook.soloader.SoLoader;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
  private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";
  private static Context mContext;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
        new MyMainReactPackage(),
        new IntentPackage(),
        new MyReactPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  public static Context getContext() {
    return mContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // getContext returns null until this line runs; AppTest checks that it then returns the
    // Application itself.
    mContext = this;
    SoLoader.init(this, /* native exopackage */ false);

    // This runs on every start, so PushTest finds isDbUpgrade already false by the time a test
    // begins.
    if (LocalStore.instance().isDbUpgrade())
      LocalStore.instance().dbUpgrade();
    MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
  }
}
