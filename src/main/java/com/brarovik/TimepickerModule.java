/*
 * Shows a time picker dialog on the current activity, preset to the hour and minute passed from
 * JavaScript. The time the user sets is reported back through the callback.
 */
package com.brarovik;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import strongdog.qiang.timepicker.TimePicker;
import strongdog.qiang.timepicker.TimePickerDialog;

public class TimepickerModule extends MyReactJavaModule {

    private Context mContext;

    public TimepickerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mContext = reactContext.getCurrentActivity();
    }

    @ReactMethod
    public void showTimepicker(int h, int m, final Callback callback) {
        TimePickerDialog dlg = new TimePickerDialog(getReactApplicationContext().getCurrentActivity());
        // The callback is called only from onTimeSet, with the chosen hour and minute. A React
        // callback may be invoked only once.
        dlg.show(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                callback.invoke(hour, min);
            }
        }, h, m, true);
    }

    @Override
    public String getName() {
        return "TimepickerModule";
    }
}
