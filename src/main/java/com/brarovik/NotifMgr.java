/*
 * Posts local notifications that reopen the main activity, through a single lazily created
 * instance. getInstance picks an application context on the first call and only then builds the
 * object, because the constructor reads that static context to fetch the system notification
 * service. Each notification takes the next id from a counter, and removeNotification cancels
 * every id handed out so far.
 */
package com.brarovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NotifMgr {

    private static NotifMgr mInstance;

    private static Context mContext;
    private static NotificationManager mNotifMgr;
    private int mNotifId;

    private NotifMgr() {
        mNotifMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifId = 0;
    }

    /**
     * Only the first call's context matters, and later arguments are ignored. A null context falls
     * back to MainApplication's context.
     */
    public static NotifMgr getInstance(Context context) {
        if (mInstance == null) {
            if (context != null) {
                mContext = context.getApplicationContext();
            } else {
                mContext = MainApplication.getContext();
            }
            mInstance = new NotifMgr();
        }

        return mInstance;
    }

    public void showNotification(String message) {
        String title = "风筝守护 通知";

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);

        Intent intent = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setLargeIcon(largeIcon)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setTicker(message)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true)
                                        .setPriority(Notification.PRIORITY_HIGH)
                                        .build();

        // Post-increment passes the current value, so ids run 0, 1, 2 and so on. Each call
        // therefore adds a separate notification instead of replacing the last one.
        mNotifMgr.notify(mNotifId++ % Integer.MAX_VALUE, notification);
    }


    public void removeNotification() {
        for (int id = 0; id < mNotifId; id++) {
            mNotifMgr.cancel(id);
        }
    }
}
