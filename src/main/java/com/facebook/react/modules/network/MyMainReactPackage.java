/*
 * Extends the stock React Native package and swaps its built-in networking module for one built
 * with the app's own HTTP client, leaving every other module spec in place.
 */
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.brarovik.CustomHttpClient;

import java.util.List;

import javax.inject.Provider;

public class MyMainReactPackage extends MainReactPackage {
  // Replaces the default NetworkingModule with one that uses the app's own HTTP client.
  @Override
  public List<ModuleSpec> getNativeModules(final ReactApplicationContext context) {
    // This class sits in the same package as React Native's NetworkingModule, so this builds that
    // module's fully qualified name to match against each spec.
    final String className = this.getClass().getPackage().getName() + ".NetworkingModule";
    List<ModuleSpec> specs = super.getNativeModules(context);
    int size = specs.size(), i = 0;
    while (i < size) {
      if (specs.get(i).getClassName().equals(className)) break;
      i++;
    }
    // Needs a match from the loop, or else i equals size and set throws IndexOutOfBoundsException.
    // The Provider creates the replacement lazily, when the module is first requested.
    specs.set(i, ModuleSpec.nativeModuleSpec(NetworkingModule.class, new Provider<NativeModule>() {
      @Override
      public NativeModule get() {
        return new NetworkingModule(context, null,
          CustomHttpClient.create());
      }
    }));

    return specs;
  }
}
