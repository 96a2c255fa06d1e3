// Stand-in for the MiPush SDK's PushMessageReceiver: the broadcasts named below become a(command
// result), a(clicked), b(pass-through) and c(arrived) calls with the message in EXTRA_MESSAGE.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "message";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.xiaomi.mipush.NOTIFICATION_CLICKED";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    /**
     * This stub calls the hooks at once on the thread that delivers the broadcast, unlike the
     * MiPush SDK, which hands the intent to a service and runs them off the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_COMMAND_RESULT.equals(action)) {
            a(context, (MiPushCommandMessage) message);
        } else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            b(context, (MiPushMessage) message);
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            a(context, (MiPushMessage) message);
        } else if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            c(context, (MiPushMessage) message);
        }
    }

    public void a(Context context, MiPushCommandMessage message) {
    }

    public void a(Context context, MiPushMessage message) {
    }

    public void b(Context context, MiPushMessage message) {
    }

    public void c(Context context, MiPushMessage message) {
    }
}
