/*
 * Supplies the seven app modules and the AMap view manager that the React bridge exposes to JS.
 * MainApplication lists it beside MyMainReactPackage and IntentPackage.
 */
package com.brarovik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class MyReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds new module instances on the given context, so a new React context gets its
    // own set.
    return Arrays.<NativeModule>asList(
      new AMapModule(reactContext),
      new PnModule(reactContext),
      new UtilModule(reactContext),
      new WechatModule(reactContext),
      new XiaomiModule(reactContext),
      new TimepickerModule(reactContext),
      new UpdateModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(new AMapViewManager());
  }
}
