/*
 * Bridges push events to JavaScript. On initialize it registers a receiver on the current activity
 * for the message and notification-clicked broadcasts that PushMsgReceiver sends. The receiver
 * forwards each one as a messageReceived or messageClicked event whose map holds the broadcast
 * text under "message". Two JS methods read the registration state that PushMsgReceiver stores in
 * LocalStore, and the message carried by the intent that launched the activity.
 */
package com.brarovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class PnModule extends MyReactJavaModule {

    private boolean mRegStatus = false;
    private String mRegId = "";

    private BroadcastReceiver mReceiver = new MyReceiver();

    public PnModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        Activity curActivity = getCurrentActivity();

        // If there is no activity at this point, no receiver is registered, so this module
        // instance forwards no push events.
        if (curActivity != null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.brarovik.message");
            filter.addAction("com.brarovik.notif.clicked");

            curActivity.registerReceiver(mReceiver, filter);

            System.out.println("====== PnModule initialize registerReceiver");
        }
    }

    @Override
    public String getName() {
        return "PnModule";
    }

    private final class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("com.brarovik.data");
            WritableMap res = Arguments.createMap();
            res.putString("message", data);

            // Only the two actions in the filter reach here; the same map is sent for both, with a
            // null message if the extra is absent.
            if (action.equals("com.brarovik.message")) {
                System.out.println("====== onReceive: " + data);
                emitEvent("messageReceived", res);
            } else if (action.equals("com.brarovik.notif.clicked")) {
                emitEvent("messageClicked", res);
            }
        }
    }

    @ReactMethod
    public void getPnRegistrationStatus(Callback callback) {
        // Counts as registered only when the stored value is exactly "true"; PushMsgReceiver
        // writes "" on unregister.
        mRegStatus = LocalStore.instance().getData("registered").equals("true");
        mRegId = LocalStore.instance().getData("regId");

        callback.invoke(mRegStatus, mRegId);
    }

    @ReactMethod
    public void getLaunchNotification(Callback callback) {
        Activity curActivity = getCurrentActivity();

        if (curActivity != null) {
            // The extra is put there by PushMsgReceiver when a notification click starts
            // MainActivity.
            String msg = curActivity.getIntent().getStringExtra("com.brarovik.notif.clicked");
            callback.invoke(msg);
        } else {
            // Wrapping null in an array makes invoke receive one null argument rather than a null
            // varargs array.
            Object[] params = { null };
            callback.invoke(params);
        }
    }
}
