/*
 * Handles push SDK callbacks. Arriving and clicked messages are rebroadcast inside this app under
 * the actions PnModule listens for. A click also opens MainActivity with the message in its
 * intent, for getLaunchNotification. Results of register or unregister commands update the
 * registration keys in LocalStore.
 */
package com.brarovik;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushMsgReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        String msg = message.getContent();

        System.out.println("====== onNotificationMessageArrived: " + msg);

        broadcastAction(context, "com.brarovik.message", msg);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP removes
        // activities above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.brarovik.notif.clicked", message.getContent());
        context.startActivity(intent);

        broadcastAction(context, "com.brarovik.notif.clicked", message.getContent());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String cmd = message.getCommand();

        if ("register".equals(cmd)) {
            // A result code of 0 is treated as success; any other code leaves the stored state
            // unchanged.
            if (message.getResultCode() == 0L) {
                List<String> args = message.getCommandArguments();
                // regId is null when the command returned no arguments.
                String regId = (args != null) && (args.size() > 0) ? args.get(0) : null;

                LocalStore.instance().saveData("regId", regId);
                LocalStore.instance().saveData("registered", "true");
            }
        } else if ("unregister".equals(cmd)) {
            if (message.getResultCode() == 0L) {
                LocalStore.instance().saveData("regId", "");
                LocalStore.instance().saveData("registered", "");
            }
        }
    }

    private void broadcastAction(Context context, String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.brarovik.data", data);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
