/*
 * Switches the light status bar flag on the host activity's window according to each message. what
 * == 1 sets the flag, and any other value clears it.
 */
package com.brarovik;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.facebook.react.ReactActivity;

class MyHandler extends Handler {
    private ReactActivity mActivity;

    public MyHandler(ReactActivity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        View decorView = mActivity.getWindow().getDecorView();
        // The current flags are read first, so only the light status bar bit changes and all other
        // visibility flags stay as they were.
        int uiOptions = decorView.getSystemUiVisibility();
        if (msg.what == 1) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // dark status bar icons
        } else {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }
}
