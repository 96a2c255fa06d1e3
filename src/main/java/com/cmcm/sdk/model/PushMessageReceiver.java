/*
 * Base broadcast receiver that turns the SDK's broadcasts into typed callbacks for the app. The
 * command-result action yields a CommandResult. Every other action rebuilds a PushMessage from the
 * "message" extra, reattaches the "mi_message", "message_head" and "bundle" extras that PushSender
 * sends separately, and then dispatches by action to one of four abstract handlers.
 */
package com.cmcm.sdk.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.sdk.push.config.MessageHead;
import com.xiaomi.mipush.sdk.j;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // event type
            String event = intent.getAction();
            // Any exception while decoding extras or inside a handler is printed and swallowed, so
            // a failing callback does not escape onReceive.
            try {
                if ("com.cm.push.sdk.RECEIVE_COMMAND_RESULT".equals(event)) {
                    onCommandResult(context, (CommandResult) intent.getSerializableExtra("message"));
                } else {
                    PushMessage cmPushMsg = intent.getParcelableExtra("message");
                    Serializable serializable = intent.getSerializableExtra("mi_message");
                    if (serializable != null) {
                        // Restores the object that PushSender removed from the message before
                        // parcelling it.
                        cmPushMsg.setMiMessage((j) serializable);
                    }

                    MessageHead messageHead = intent.getParcelableExtra("message_head");
                    if (messageHead != null) {
                        // The separate extra replaces the head parcelled inside the message only
                        // when it is non-null.
                        cmPushMsg.setMessageHead(messageHead);
                    }

                    // Overwrites extras unconditionally, so a missing "bundle" extra leaves extras
                    // null.
                    cmPushMsg.setExtras(intent.getBundleExtra("bundle"));

                    // An action that matches none of the four names is decoded but not dispatched.
                    if ("com.cm.push.sdk.RECEIVE_REGISTER".equals(event)) {
                        onRegister(context, cmPushMsg);
                    } else if ("com.cm.push.sdk.RECEIVE_THROUGH_MESSAGE".equals(event)) {
                        onReceivePassThroughMessage(context, cmPushMsg);
                    } else if ("com.cm.push.sdk.NOTIFICATION_ARRIVED".equals(event)) {
                        onNotificationArrived(context, cmPushMsg);
                    } else if ("com.cm.push.sdk.NOTIFICATION_CLICKED".equals(event)) {
                        onNotificationClicked(context, cmPushMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public abstract void onCommandResult(Context context, CommandResult result);

    public abstract void onRegister(Context context, PushMessage cmPushMessage);

    public abstract void onNotificationArrived(Context context, PushMessage cmPushMessage);

    public abstract void onReceivePassThroughMessage(Context context, PushMessage cmPushMessage);

    public abstract void onNotificationClicked(Context context, PushMessage cmPushMessage);
}
