/*
 * Base for the app's native modules. It keeps the React application context and gives subclasses
 * emitEvent, which pushes a named event with a map payload to JavaScript listeners through the
 * device event emitter.
 */
package com.brarovik;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MyReactJavaModule extends ReactContextBaseJavaModule {
     private ReactApplicationContext mReactContext;

     MyReactJavaModule(ReactApplicationContext reactContext) {
         super(reactContext);
         mReactContext = reactContext;
     }

     /**
      * Subclasses forward broadcasts to JavaScript through this method.
      */
     protected void emitEvent(String evt, WritableMap data) {
         mReactContext
             .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
             .emit(evt, data);
     }

     @Override
     public String getName() {
         return "MyReactJavaModule";
     }
}
