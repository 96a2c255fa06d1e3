// Stand-in for the MiPush SDK's MiPushClient: a() registers with a fresh token and b() sets an
// alias; each answers with a command message broadcast to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

    public static void a(Context context, String appId, String appKey) {
        Logger.log("register " + appId);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            send(context, new MiPushCommandMessage("register", Collections.<String>emptyList(), 1,
                    "empty app id or key", null));
        } else {
            List<String> token = Collections.singletonList(UUID.randomUUID().toString());
            send(context, new MiPushCommandMessage("register", token, 0, null, null));
        }
    }

    public static void b(Context context, String alias, String category) {
        Logger.log("set-alias " + alias);
        send(context, new MiPushCommandMessage("set-alias", Collections.singletonList(alias), 0, null, category));
    }

    private static void send(Context context, MiPushCommandMessage message) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }
}
