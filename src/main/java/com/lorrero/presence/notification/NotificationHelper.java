package com.lorrero.presence.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.lorrero.presence.PresenceApplication;
import com.lorrero.presence.R;

/**
 * Holds the app's NotificationManager and creates the channel that MusicService posts to.
 */
public class NotificationHelper {

    private static class InstanceHolder {
        private static NotificationHelper instance = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return InstanceHolder.instance;
    }

    private final NotificationManager notificationManager;

    private NotificationHelper() {
        Context context = PresenceApplication.getInstance();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("presence_channel_id",
                    context.getString(R.string.appName), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
