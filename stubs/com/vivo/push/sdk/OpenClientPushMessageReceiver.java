// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: an ACTION_RECEIVE broadcast
// becomes onReceiveRegId or onNotificationMessageClicked, by its EXTRA_TYPE.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_REG_ID = "reg_id";
    public static final String TYPE_CLICK = "notification_clicked";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_PARAMS = "params";

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_REG_ID.equals(type)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if (TYPE_CLICK.equals(type)) {
            Map<String, String> params = (Map<String, String>) intent.getSerializableExtra(EXTRA_PARAMS);
            onNotificationMessageClicked(context, new UPSNotificationMessage(params));
        }
    }

    public abstract void onReceiveRegId(Context context, String regId);

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);
}
