// Replacement for the strongdog time picker library (not served): a dialog holding a TimePicker
// set to the given time; its confirm button hands the picked time to the listener.
package strongdog.qiang.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimePickerDialog {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hour, int minute);
    }

    private final Context mContext;

    public TimePickerDialog(Context context) {
        mContext = context;
    }

    /** The wheels always run 0-23; is24Hour is taken for the library's signature. */
    public void show(final OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        final TimePicker picker = new TimePicker(mContext);
        picker.setTime(hour, minute);
        new AlertDialog.Builder(mContext)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
