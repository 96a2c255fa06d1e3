/*
 * Shows and cancels one silent reminder notification whose title and text depend on whether the
 * local hour is morning. A lazily created singleton prepares, in order, the notification manager,
 * the builder (and a channel from Android O) and a tap intent that opens the main activity. show
 * refreshes the title, text and tap intent on that shared builder and posts it under id 20, and
 * cancel removes the same id.
 */
package com.lorrero.presence.audio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorrero.presence.MainActivity;
import com.lorrero.presence.PresenceApplication;
import com.lorrero.presence.R;

import java.util.Calendar;

public class AudioNotifier {
    /**
     * Application-wide context from PresenceApplication, used for the system service, resources
     * and the pending intent.
     */
    private Context context;

    private static final String TAG = "a";
    private NotificationManager notificationManager;

    private Notification.Builder builder;

    private PendingIntent contentIntent;

    private AudioNotifier() {
        context = PresenceApplication.getInstance();
        init();
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, so the constructor runs
     * once and the instance is visible to every thread without locking.
     */
    private static class InstanceHolder {
        private static AudioNotifier instance = new AudioNotifier();
    }

    public static AudioNotifier getInstance() {
        return InstanceHolder.instance;
    }

    public void show() {
        update();
    }

    /**
     * Title and text are recomputed here because the builder was filled when the singleton was
     * made: a notifier created at 10:00 and shown at 15:00 still gets the afternoon strings.
     * Nothing is posted if the manager or builder is null.
     */
    private void update() {
        if (notificationManager != null && builder != null) {
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(getTitle());
            builder.setContentText(getMessage());
            // Reusing id 20 replaces an earlier reminder instead of stacking another, and it is
            // the id cancel removes.
            notificationManager.notify(20, builder.build());
        }
    }

    public void cancel() {
        if (notificationManager != null) {
            notificationManager.cancel(20);
        }
    }

    /**
     * The manager must be fetched first, because on Android O and later buildNotification calls
     * createChannel, which registers through notificationManager.
     */
    private void init() {
        initNotificationManager();
        buildNotification();
        initContentIntent();
    }

    private void initNotificationManager() {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void buildNotification() {
        builder = new Notification.Builder(context);
        // Auto-cancel removes the notification once it is tapped; the max priority matters on
        // devices before Android O, where importance is not taken from a channel.
        builder.setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.ic_launcher)                                              //通知栏小图标
                .setContentTitle(getTitle())                                             //通知栏标题
                .setContentText(getMessage())                                            //通知栏内容
                .setOngoing(false)
                .setVibrate(new long[]{0})                                              //静音
                .setSound(null)                                                              //静音
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setContentTitle(getTitle());
            builder.setContentText(getMessage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            builder.setChannelId("breezen _channel_id");
        }
    }

    /**
     * Morning is hours 5 through 11 of the device clock: 11:59 gives hour 11 and counts, while
     * 12:00 gives 12 and 04:30 gives 4, and neither does.
     */
    private boolean isMorning() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        return hour >= 5 && hour < 12;
    }

    private String getTitle() {
        return isMorning() ? context.getResources().getString(R.string.alarm_title_morning)
                : context.getResources().getString(R.string.alarm_title_other_time);
    }

    private String getMessage() {
        return isMorning() ? context.getResources().getString(R.string.alarm_msg_morning)
                : context.getResources().getString(R.string.alarm_msg_other_time);
    }


    private void initContentIntent() {
        Intent mainActivity = new Intent(context, MainActivity.class);
        mainActivity.setAction("com.breezen.presence.ALARM_ACTION_MAIN_ACTIVITY");
        // Request code 20 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending intent
        // and refresh its extras.
        contentIntent = PendingIntent.getActivity(context, 20, mainActivity
                , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The channel is created at default importance and raised to high before registration, with
     * lights, vibration and sound turned off.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel("breezen _channel_id", "northwind_channel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.canBypassDnd();
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setVibrationPattern(new long[]{0});
        channel.setSound(null, null);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

}
