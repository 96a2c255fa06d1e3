/*
 * Forwards push events to the host app as broadcasts limited to its own package. Each send method
 * builds an intent with one of the actions that PushMessageReceiver dispatches on, and targets the
 * receiver from PushSdk.getReceiverClassName when it is set on Android 8.0 or later. It then moves
 * the message's miMessage into a separate "mi_message" extra and attaches the message, the extras
 * bundle and the head. One lazily created instance serves all callers, and every method is
 * synchronized on it, so sends run one at a time.
 */
package com.cmcm.sdk.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.push.config.MessageHead;
import com.cmcm.sdk.utils.ParamUtils;

public class PushSender {

    private static PushSender instance;

    /**
     * Synchronized on the class so that two threads cannot each create an instance.
     */
    public synchronized static PushSender getInstance() {
        if (instance == null) {
            instance = new PushSender();
        }
        return instance;
    }

    public synchronized void forwardCommandResult(Context context, CommandResult result) {
        ParamUtils.sendCommandResult(context, result);
    }

    /**
     * Sends a fresh message with type code 2 carrying only content and id, so its topic and head
     * arrive null.
     */
    public synchronized void sendRegisterResult(Context context, String content, Bundle extras, String messageId) {
        PushMessage message = new PushMessage();
        message.setContent(content);
        message.setMessageId(messageId);
        message.setMessageType(2);

        Intent intent = new Intent("com.cm.push.sdk.RECEIVE_REGISTER");
        intent.setPackage(context.getPackageName());
        String receiverClassName = PushSdk.getReceiverClassName();
        // From Android 8.0, manifest receivers no longer get most implicit broadcasts, so the
        // intent is made explicit when a receiver class is known; otherwise only the package
        // limits delivery.
        if (!TextUtils.isEmpty(receiverClassName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //包名.类名
            ComponentName componentName = new ComponentName(context.getPackageName(), receiverClassName);
            intent.setComponent(componentName);
        }
        // The object goes into its own extra and is cleared from the message before the message is
        // added, so it is not parcelled twice; the receiver reattaches it.
        intent.putExtra("mi_message", message.getMiMessage());
        message.setMiMessage(null);
        intent.putExtra("message", message);
        intent.putExtra("bundle", extras);
        context.sendBroadcast(intent);
    }

    /**
     * Strips a head from the content when one is present, reports arrival when a head was found,
     * and forwards the stripped text as the topic. The caller's message is changed in place: its
     * topic, id, head and notified flag are overwritten, and its miMessage is cleared.
     */
    public synchronized void sendNotificationArrived(Context context, String content, Bundle payload, final PushMessage message, String messageId) {
        MessageHead head = null;
        String customContent = content;

        try {
            if (!TextUtils.isEmpty(content)) {
                // Parsing uses the config-package PushMessage, a different class from the model
                // PushMessage being sent.
                com.cmcm.sdk.push.config.PushMessage msg = new com.cmcm.sdk.push.config.PushMessage();
                customContent = msg.stripHead(content);
                head = msg.getHead();

                if (head != null) {
                    // A report is sent only when a head was found; it passes the head's push id
                    // and message id along with the platform messageId.
                    PlatformRouter.getInstance().report(context, 1, head.getPushId(), head.getMsgId(), messageId, 1);
                }
            } else {
                head = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        message.setTopic(customContent);
        message.setMessageId(messageId);
        message.setNotified(false);
        message.setMessageHead(head);

        //转发到应用
        Intent intent = new Intent("com.cm.push.sdk.NOTIFICATION_ARRIVED");
        intent.setPackage(context.getPackageName());
        String receiverClassName = PushSdk.getReceiverClassName();
        if (!TextUtils.isEmpty(receiverClassName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //包名.类名
            ComponentName componentName = new ComponentName(context.getPackageName(), receiverClassName);
            intent.setComponent(componentName);
        }
        intent.putExtra("mi_message", message.getMiMessage());
        message.setMiMessage(null);
        intent.putExtra("bundle", payload);
        // The head is sent both as its own extra and inside the message; the receiver uses the
        // separate extra when it is non-null.
        intent.putExtra("message_head", head);       //消息头
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Only resets the notified flag before forwarding; the head travels inside the message and
     * again as a separate extra.
     */
    public synchronized void sendNotificationClicked(Context context, Bundle extras, final PushMessage message) {
        message.setNotified(false);

        //转发到应用
        Intent intent = new Intent("com.cm.push.sdk.NOTIFICATION_CLICKED");
        intent.setPackage(context.getPackageName());
        String receiverClassName = PushSdk.getReceiverClassName();
        if (!TextUtils.isEmpty(receiverClassName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //包名.类名
            ComponentName componentName = new ComponentName(context.getPackageName(), receiverClassName);
            intent.setComponent(componentName);
        }
        intent.putExtra("mi_message", message.getMiMessage());
        message.setMiMessage(null);
        intent.putExtra("message", message);
        intent.putExtra("message_head", message.getMessageHead());
        intent.putExtra("bundle", extras);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the message as given, except that its miMessage is cleared and moved to the separate
     * extra.
     */
    public synchronized void sendPassThroughMessage(Context context, Bundle extras, final PushMessage message) {
        Intent intent = new Intent("com.cm.push.sdk.RECEIVE_THROUGH_MESSAGE");
        intent.setPackage(context.getPackageName());
        String receiverClassName = PushSdk.getReceiverClassName();
        if (!TextUtils.isEmpty(receiverClassName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //包名.类名
            ComponentName componentName = new ComponentName(context.getPackageName(), receiverClassName);
            intent.setComponent(componentName);
        }
        intent.putExtra("mi_message", message.getMiMessage());
        message.setMiMessage(null);
        intent.putExtra("bundle", extras);
        intent.putExtra("message_head", message.getMessageHead());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
