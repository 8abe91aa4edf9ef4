// Replacement for the strongdog time picker library (not served): an hour and a minute wheel.
package strongdog.qiang.timepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {
    private final NumberPicker mHour;
    private final NumberPicker mMinute;

    public TimePicker(Context context) {
        super(context);
        mHour = addWheel(context, 23);
        mMinute = addWheel(context, 59);
    }

    private NumberPicker addWheel(Context context, int max) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        addView(wheel);
        return wheel;
    }

    public void setTime(int hour, int minute) {
        mHour.setValue(hour);
        mMinute.setValue(minute);
    }

    public int getHour() {
        return mHour.getValue();
    }

    public int getMinute() {
        return mMinute.getValue();
    }
}
