// Stand-in for the vivo push SDK's PushClient: turns push on with a fresh reg id, broadcast to the
// app's OpenClientPushMessageReceiver, and binds aliases.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isSupport() {
        try {
            context.getPackageManager().getPackageInfo("com.vivo.pushservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Answers the listener before returning and makes up a random reg id; the real client gets its
     * reg id from the push service.
     */
    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            listener.onStateChanged(1);
            return;
        }
        listener.onStateChanged(0);
        context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_TYPE, OpenClientPushMessageReceiver.TYPE_REG_ID)
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, UUID.randomUUID().toString()));
    }

    public void bindAlias(String alias, IPushActionListener listener) {
        listener.onStateChanged(initialized ? 0 : 1);
    }
}
