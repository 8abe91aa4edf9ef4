// Stand-in for the MiPush SDK's client (a push service is not rebuilt here): registering
// answers the app's receiver at once with a "register" result that carries a new registration id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString();
        Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
                new MiPushCommandMessage("register", 0L, Collections.singletonList(regId)));
        context.sendBroadcast(intent);
    }
}
