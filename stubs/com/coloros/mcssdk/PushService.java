// Stand-in for the OPPO push SDK's PushService: each start intent (action ACTION_RECEIVE) becomes
// a processMessage call for the message type in EXTRA_TYPE, with EXTRA_CONTENT as its content.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

public class PushService extends Service {
    public static final String ACTION_RECEIVE = "com.coloros.mcs.action.RECEIVE_MCS_MESSAGE";
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_APP = "app";
    public static final String TYPE_SPT = "spt";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        Context context = getApplicationContext();
        if (TYPE_COMMAND.equals(type)) {
            processMessage(context, new CommandMessage(content));
        } else if (TYPE_APP.equals(type)) {
            processMessage(context, new AppMessage(content));
        } else if (TYPE_SPT.equals(type)) {
            processMessage(context, new SptDataMessage(content));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
