/*
 * Gives every test a fresh app. Before each test it starts MainActivity, builds a
 * ReactApplicationContext on a proxied CatalystInstance, and fills the static module,
 * lazy-provider and view-manager maps from the host's packages. After each test it tears the
 * modules down, empties the maps and resets two singletons. All this state is static and shared by
 * every subclass, so tests cannot overlap. Tests read results through module, which builds lazy
 * modules on first use, and through event and await, which pump the main looper until native code
 * has sent what they need.
 */
package com.brarovik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.inject.Provider;

/**
 * The React Native host's part in tests. The bridge's native half and the JS engine can't load
 * here, so: SoLoader.init and Arguments' native maps are shadowed, a stand-in CatalystInstance
 * records what native code sends to JS, and modules are reached as the bridge reaches them, from
 * MainApplication's ReactNativeHost packages, with the context resumed on the started MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
  /** What native code sent to JS: {event name, data}. */
  static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
  static MainActivity activity;
  static ReactApplicationContext context;
  /**
   * Eager modules keyed by getName, plus lazy ones once module has built them.
   */
  static final Map<String, NativeModule> modules = new HashMap<>();
  /**
   * Providers for lazy-package modules, keyed by the name in their ReactModule annotation.
   */
  static final Map<String, Provider<? extends NativeModule>> lazyModules = new HashMap<>();
  static final Map<String, ViewManager> viewManagers = new HashMap<>();

  /**
   * MainApplication.onCreate calls SoLoader.init, and native libraries cannot load under
   * Robolectric, so the call does nothing here.
   */
  @Implements(SoLoader.class)
  public static class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }
  }

  @Implements(Arguments.class)
  public static class ShadowArguments {
    /**
     * Plain Java maps and arrays take the place of the native-backed ones, so event payloads can
     * be read back in tests.
     */
    @Implementation
    public static WritableMap createMap() {
      return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  /**
   * Builds a dynamic proxy of any interface. getJSModule returns another proxy of the requested
   * interface, emit and receiveEvent record an event, and runOnQueue runs the task at once on the
   * calling thread. Other calls answer with defaults. For example, emit("x", map) records {"x",
   * map}.
   */
  @SuppressWarnings("unchecked")
  private static <T> T standIn(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
      switch (m.getName()) {
        case "getJSModule": return standIn((Class<?>) args[0]);
        case "emit": case "receiveEvent":
          // Taking the last two arguments lets both emit(name, data) and receiveEvent(tag, name,
          // data) record the name and the payload.
          events.add(new Object[] {args[args.length - 2], args[args.length - 1]});
          return null;
        case "runOnQueue": ((Runnable) args[0]).run(); return null;
        // Identity hashCode and equals let the proxy sit in hash maps and sets.
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
      }
      Class<?> r = m.getReturnType();
      // Methods whose names start with isOnThread answer true, so thread assertions pass; every
      // other boolean method answers false.
      if (r == boolean.class) return m.getName().startsWith("isOnThread");
      // Interface results get their own proxy, so chained calls on them do not meet null.
      if (r.isInterface()) return standIn(r);
      // Other primitives answer 0; objects and void answer null.
      return r.isPrimitive() && r != void.class ? 0 : null;
    });
  }

  @Before
  public void startApp() throws Exception {
    // The list is static, so events left over from an earlier test are dropped first.
    events.clear();
    // setup() takes the activity through create, start, post-create and resume; Robolectric has
    // already run MainApplication.onCreate by then.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The context needs a CatalystInstance before modules can reach JS modules or queues through
    // it.
    context.initializeWithInstance(standIn(CatalystInstance.class));
    // Resuming with the activity gives modules a current activity to work with.
    context.onHostResume(activity);
    ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
    // getPackages is protected, so it is reached by reflection; the tests then use exactly the
    // packages MainApplication declares.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object p : (List<?>) getPackages.invoke(host)) {
      // Lazy packages yield specs, not modules. Only each spec's provider is kept, keyed by its
      // class's ReactModule name, so those modules are built only when a test asks for them.
      if (p instanceof LazyReactPackage) {
        for (ModuleSpec spec : ((LazyReactPackage) p).getNativeModules(context)) {
          try {
            lazyModules.put(Class.forName(spec.getClassName()).getAnnotation(ReactModule.class).name(),
                spec.getProvider());
          } catch (LinkageError e) {
            // a React Native module that needs Fresco; the app uses neither
          }
        }
      } else {
        for (NativeModule m : ((ReactPackage) p).createNativeModules(context)) {
          modules.put(m.getName(), m);
          // Each eager module is initialized right after creation, before any test uses it.
          m.initialize();
        }
        for (ViewManager v : ((ReactPackage) p).createViewManagers(context))
          viewManagers.put(v.getName(), v);
      }
    }
  }

  @After
  public void stopApp() throws Exception {
    // Gives each built module, lazy ones included, the teardown call that comes when the bridge
    // shuts down.
    for (NativeModule m : modules.values())
      m.onCatalystInstanceDestroy();
    modules.clear();
    lazyModules.clear();
    viewManagers.clear();
    // The app's process ends with the test: its singletons go with it.
    for (Field f : new Field[] {LocalStore.class.getDeclaredField("mLocalStore"),
        NotifMgr.class.getDeclaredField("mInstance")}) {
      // Both fields are private and static, so access is forced and null is written over the held
      // instance.
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  /**
   * An eager module is returned as it is. A lazy one is built from its provider on first request,
   * initialized, and cached in modules, so stopApp destroys it too. An unknown name throws
   * NullPointerException from the provider lookup.
   */
  @SuppressWarnings("unchecked")
  static <T> T module(String name) {
    NativeModule m = modules.get(name);
    if (m == null) {
      m = lazyModules.get(name).get();
      m.initialize();
      modules.put(name, m);
    }
    return (T) m;
  }

  /** Runs the main looper until the condition holds (at most 10 s). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // The deadline is 10 s. Each round idles the main looper and then sleeps 10 ms, so background
    // threads can post their results.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** The data of the last event of that name sent to JS, awaited. */
  static Object event(String name) throws InterruptedException {
    // find runs again after the wait. Events are only cleared by tests, so it still returns a
    // match, possibly a newer one.
    await(() -> find(name) != null);
    return find(name)[1];
  }

  static Object[] find(String name) {
    // The whole scan holds the list's lock, because background threads may add events meanwhile;
    // it runs from newest to oldest.
    synchronized (events) {
      for (int i = events.size() - 1; i >= 0; i--)
        if (name.equals(events.get(i)[0])) return events.get(i);
    }
    return null;
  }
}
