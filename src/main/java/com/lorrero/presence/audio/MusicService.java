/*
 * Runs a foreground service that turns start intents into calls on the AudioPlayer singleton and
 * keeps a media-style notification in step with playback. onStartCommand puts the service in the
 * foreground, then hands the intent to AudioThread, where the action string picks the player call.
 * Init, play and pause also request a refresh: the wanted play state is stored, the shared
 * updateTask fetches and crops the cover on NetThread, and the main thread rebuilds the
 * notification under id 10. initialize, run from onCreate, must create the session, builder,
 * pending intents and task before any command arrives.
 */
package com.lorrero.presence.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.LruCache;

import com.lorrero.presence.MainActivity;
import com.lorrero.presence.PresenceApplication;
import com.lorrero.presence.R;
import com.lorrero.presence.notification.NotificationHelper;
import com.lorrero.presence.d.AudioThread;
import com.lorrero.presence.d.NetThread;
import com.lorrero.presence.e.IoUtils;
import com.lorrero.presence.e.Logger;
import com.lorrero.presence.e.MainThreadHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MusicService extends Service {
    private static final String TAG = MusicService.class.getSimpleName();

    private MediaSession mediaSession;

    /**
     * Resolved when the service object is built, before onCreate, and used for string resources.
     */
    private Context appContext = PresenceApplication.getInstance();

    private NotificationManager notificationManager;

    private PendingIntent playPauseIntent;

    private PendingIntent previousIntent;

    private PendingIntent nextIntent;

    private PendingIntent contentIntent;

    /**
     * One Runnable instance is kept so removeCallbacks can find a queued copy and onDestroy can
     * drop it.
     */
    private Runnable updateTask;

    private Notification.Builder builder;

    /**
     * Set by the player init action on AudioThread, then read by the update task on NetThread and
     * by the notification code on the main thread.
     */
    private AudioInfo trackInfo;

    /**
     * Last play state passed to scheduleNotifyUpdate; the main-thread post reads it when it runs,
     * not when the update was requested.
     */
    private boolean playing;

    /**
     * Written in onDestroy on the main thread and read by the posted notification step, which
     * skips posting once it is true.
     */
    private volatile boolean destroyed;

    /**
     * Icon, title and pending intent for one notification button, turned into a
     * Notification.Action by addNotificationActions.
     */
    class ActionSpec {
        public int icon;
        public String title;
        public PendingIntent intent;

        public ActionSpec(int icon, String title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    /**
     * Created lazily on the first rebuild; suspendAction and playAction both fire playPauseIntent
     * and differ only by icon.
     */
    private ActionSpec previousAction;
    private ActionSpec suspendAction;
    private ActionSpec playAction;
    private ActionSpec nextAction;

    /**
     * Without a sizeOf override each entry counts as 1, so at most five cropped covers, keyed by
     * cover URL, are kept.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<>(5);

    /**
     * Set each time updateNotification posts, and compared with the clock by scheduleNotifyUpdate
     * to coalesce bursts.
     */
    private long lastNotifyTime;

    /**
     * Shared by play/pause, previous and next, so a tap within 300 ms of any of them is dropped:
     * next at t=1000 then play/pause at t=1200 gives 200, which is not over 300, so the second tap
     * is ignored.
     */
    private long lastActionTime;

    /**
     * Fetched on the first AMR init and reused after that.
     */
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first so the builder, pending intents and update task exist before
        // onStartCommand can use them.
        initialize();
        Logger.warn(TAG, "music service onCreate");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs before the null check because a start through startForegroundService must reach
        // startForeground even when no work follows; below Android O it does nothing.
        ensureForeground();
        if (intent == null) {
            // A null intent carries no action, so the service asks not to be recreated for it.
            return START_NOT_STICKY;
        }
        // All player work is serialised on AudioThread; the intent is final so the anonymous
        // Runnable can read it.
        AudioThread.post(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                // The token is forwarded unchanged to each AudioPlayer call that takes one.
                String token = intent.getStringExtra("method_result_key");
                switch (action) {
                    case "com.breezen.presence.ijkplayer.init":
                        ResultReceiver receiver = intent.getParcelableExtra("com.breezen.presence.ijk.result.receiver");
                        boolean isMusic = intent.getBooleanExtra("com.breezen.presence.ijkplayer.init.music", false);
                        String url = intent.getStringExtra("com.breezen.presence.ijkplayer.init.datasource");
                        // The player is created before trackInfo is replaced; the refresh after it
                        // needs the new trackInfo, since scheduleNotifyUpdate returns early when
                        // trackInfo is null.
                        AudioPlayer.getInstance().createIjkPlayer(url, isMusic, receiver, token);

                        String title = intent.getStringExtra("com.breezen.presence.ijkplayer.init.title");
                        String subTitle = intent.getStringExtra("com.breezen.presence.ijkplayer.init.sub_title");
                        String coverUrl = intent.getStringExtra("com.breezen.presence.ijkplayer.init.coverurl");
                        trackInfo = new AudioInfo(title, subTitle, coverUrl, isMusic);
                        scheduleNotifyUpdate(true);
                        break;
                    case "com.breezen.presence.ijkplayer.lopping":
                        boolean loop = intent.getBooleanExtra("com.breezen.presence.ijkplayer.set.lopping", false);
                        AudioPlayer.getInstance().setLooping(loop, token);
                        break;
                    case "com.breezen.presence.ijkplayer.volume":
                        // 3.0 is used when the caller sent no volume extra.
                        double volume = intent.getDoubleExtra("com.breezen.presence.ijkplayer.set.volume", 3.0D);
                        AudioPlayer.getInstance().setVolume(volume, token);
                        break;

                    case "com.breezen.presence.ijkplayer.ijkPlay":
                        AudioPlayer.getInstance().startIjk(token);
                        scheduleNotifyUpdate(true);
                        break;
                    case "com.breezen.presence.ijkplayer.ijkStop":
                        // Stop, seek, position, reset and release leave the notification as it is;
                        // only init, play, pause and the toggle or notify actions refresh it.
                        AudioPlayer.getInstance().stopIjk(token);
                        break;
                    case "com.breezen.presence.ijkplayer.ijkPause":
                        AudioPlayer.getInstance().pauseIjk(token);
                        scheduleNotifyUpdate(false);
                        break;
                    case "com.breezen.presence.ijkplayer.seekto":
                        long seekTo = intent.getLongExtra("com.breezen.presence.ijkplayer.seekto.location", 0L);
                        AudioPlayer.getInstance().seekIjk(seekTo, token);
                        break;
                    case "com.breezen.presence.ijkplayer.getposition":
                        AudioPlayer.getInstance().getIjkPosition(token);
                        break;
                    case "com.breezen.presence.ijkplayer.ijkIsplay":
                        AudioPlayer.getInstance().isIjkPlaying(token);
                        break;
                    case "com.breezen.presence.ijkplayer.release":
                        AudioPlayer.getInstance().releaseIjk(true, token);
                        break;
                    case "com.breezen.presence.ijkplayer.ijkReset":
                        AudioPlayer.getInstance().resetIjk(token);
                        break;
                    case "com.breezen.presence.ijkplayer.remover.notify":
                        // stopForeground(true) also removes the foreground notification before the
                        // player is told.
                        stopForeground(true);
                        AudioPlayer.getInstance().notifyNotificationRemoved(token);
                        break;

                    case "com.breezen.presence.amrplayer.init":
                        if (audioManager == null) {
                            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        }
                        //检查当前的媒体音量
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // A muted media stream is raised to its maximum before AMR playback; flag
                        // 0 changes it without showing the volume UI.
                        if (currentVolume == 0) {
                            int maxRingerVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxRingerVol, 0);
                        }
                        String path = intent.getStringExtra("com.breezen.presence.amrplayer.init.path");
                        ResultReceiver resultReceiver = intent.getParcelableExtra("com.breezen.presence.ijk.result.receiver");
                        AudioPlayer.getInstance().playAmr(path, resultReceiver, token);
                        break;

                    case "com.breezen.presence.amrplayer.resume":
                        AudioPlayer.getInstance().resumeAmr(token);
                        break;

                    case "com.breezen.presence.amrplayer.pause":
                        AudioPlayer.getInstance().pauseAmr(token);
                        break;

                    case "com.breezen.presence.amrplayer.release":
                        AudioPlayer.getInstance().releaseAmr(true, token);
                        break;

                    case "com.breezen.presence.amrplayer.isplay":
                        AudioPlayer.getInstance().reportAmrState(token);
                        break;

                    case "com.breezen.presence.ACTION_PLAY_PAUSE":
                        long current = System.currentTimeMillis();
                        if (current - lastActionTime > 300) {
                            // The toggle asks the player whether it is playing, so the current
                            // state picks the branch: playing leads to a pause and a paused-state
                            // notification, otherwise a start and a playing-state one.
                            if (AudioPlayer.getInstance().isIjkPlaying(token)) {
                                AudioPlayer.getInstance().notifyIjkPaused();
                                scheduleNotifyUpdate(false);
                            } else {
                                AudioPlayer.getInstance().notifyIjkStarted();
                                scheduleNotifyUpdate(true);
                            }
                            lastActionTime = current;
                        }
                        break;
                    case "com.breezen.presence.ACTION_PLAY_PREVIOUS":
                        // current is reused from the play/pause case; Java switch cases share one
                        // scope.
                        current = System.currentTimeMillis();
                        if (current - lastActionTime > 300) {
                            AudioPlayer.getInstance().notifyPrevious();
                            lastActionTime = current;
                        }
                        break;
                    case "com.breezen.presence.ACTION_PLAY_NEXT":
                        current = System.currentTimeMillis();
                        if (current - lastActionTime > 300) {
                            AudioPlayer.getInstance().notifyNext();
                            lastActionTime = current;
                        }
                        break;
                    case "com.breezen.presence.ACTION_NOTIFY_PLAY":
                        // These two refresh the notification first and then tell the player, the
                        // reverse of the toggle order.
                        scheduleNotifyUpdate(true);
                        AudioPlayer.getInstance().notifyIjkStarted();
                        break;
                    case "com.breezen.presence.ACTION_NOTIFY_PAUSE":
                        scheduleNotifyUpdate(false);
                        AudioPlayer.getInstance().notifyIjkPaused();
                        break;

                    case "com.breezen.presence.ijkplayer.getprogress":
                        AudioPlayer.getInstance().reportProgress(token);
                        break;
                }
            }
        });

        // Returned after the work is queued, so a killed service may be restarted, and a restart
        // can deliver a null intent.
        return START_STICKY;
    }

    /**
     * The builder is normally already set by buildNotification in onCreate; the null branch builds
     * a plain one without media style or actions.
     */
    private void ensureForeground() {
        if (builder == null) {
            builder = new Notification.Builder(this);
            builder.setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.mipmap.noti_small_icon)                              //通知栏小图标
                    .setContentTitle(appContext.getResources().getString(R.string.appName))  //通知栏标题
                    .setContentText(getContentText())                                        //通知栏内容
                    .setOngoing(true)                                                        //禁止滑动删除
                    .setVibrate(new long[]{0})                                               //静音
                    .setSound(null)                                                          //静音
                    .setAutoCancel(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("presence_channel_id");
            // Id 10 is also the id updateNotification posts under, so later updates replace this
            // foreground notification.
            startForeground(10, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the players are released, so a notification step that runs after this point
        // posts nothing.
        destroyed = true;
        // false and a null token are passed because no caller waits on this release.
        AudioPlayer.getInstance().releaseAmr(false, null);
        AudioPlayer.getInstance().releaseIjk(false, null);
        if (mediaSession != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.release();
            }
        }
        // Drops a queued cover update; one already running posts no notification after destroy.
        NetThread.getHandler().removeCallbacks(updateTask);
        Logger.warn(TAG, "music service onDestroy");
    }

    /**
     * On Android O and later the service is started in foreground mode, which is why
     * onStartCommand calls ensureForeground at once.
     */
    public static void startMusicService(Intent intent) {
        Context context = PresenceApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopMusicService() {
        Context context = PresenceApplication.getInstance();
        Intent musicService = new Intent(context, MusicService.class);
        // Setting the package makes the stop intent explicit to this app as well as to this class.
        musicService.setPackage(context.getPackageName());
        context.stopService(musicService);
    }


    private void initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session must exist before buildNotification, which reads its token for the media
            // style on Lollipop and later.
            mediaSession = new MediaSession(this, TAG);
            mediaSession.setActive(true);
        }

        // Order matters: the manager and builder come first, while the pending intents and update
        // task are only used later by actions and refreshes.
        initNotificationManager();
        buildNotification();
        initPendingIntents();
        createUpdateTask();
    }

    private void createUpdateTask() {
        updateTask = new Runnable() {
            @Override
            public void run() {
                // The track is read once, so one started during the download does not take this
                // one's cover.
                final AudioInfo trackInfo = MusicService.this.trackInfo;
                if (trackInfo == null || TextUtils.isEmpty(trackInfo.coverUrl)) {
                    Logger.warn(TAG, "update notify failed due to mMeditation == null ? "
                            + (trackInfo == null) + ", or coverUrl is empty");
                    return;
                }

                // Runs on NetThread, so the blocking download below stays off the main thread.
                Bitmap bitmap = bitmapCache.get(trackInfo.coverUrl);
                if (bitmap == null) {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        // GIF covers are swapped for a fixed default image. trackInfo.coverUrl is
                        // overwritten, so the cache entry and later lookups use the replacement
                        // URL.
                        if (trackInfo.coverUrl.endsWith(".gif")) {
                            trackInfo.coverUrl = "https://static.example/img/notification_default.webp";
                        }
                        URL url = new URL(trackInfo.coverUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Connect and read each wait up to 10 seconds before throwing into the
                        // catch below.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setDoInput(true);
                        conn.setUseCaches(true);
                        conn.connect();
                        final int code = conn.getResponseCode();
                        Logger.warn(TAG, "download image: [" + trackInfo.coverUrl + "] done, code: " + code);
                        if (code == 200) {
                            is = conn.getInputStream();
                            bitmap = BitmapFactory.decodeStream(is);
                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                // The crop keeps a centred square: 400x300 starts at
                                // x=(400-300)/2=50 and takes 300x300, 300x400 starts at y=50 and
                                // takes 300x300, and a square image is kept whole by the else
                                // branch.
                                if (width > height) {
                                    bitmap = Bitmap.createBitmap(bitmap
                                            , (width - height) / 2, 0, bitmap.getHeight(), bitmap.getHeight());
                                } else {
                                    bitmap = Bitmap.createBitmap(bitmap
                                            , 0, (height - width) / 2, bitmap.getWidth(), bitmap.getWidth());
                                }
                                // Only decoded HTTP 200 responses reach the cache; otherwise
                                // bitmap stays null, so the notification has no large icon.
                                bitmapCache.put(trackInfo.coverUrl, bitmap);
                            }
                        }
                    } catch (MalformedURLException e) {
                        Logger.error(TAG, e);
                    } catch (Exception e) {
                        Logger.error(TAG, "fetch url: " + trackInfo.coverUrl + " failed", e);
                    } finally {
                        // Runs on every path, including failures, closing the stream before
                        // dropping the connection.
                        IoUtils.close(is);
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                // Builds and posts the notification on the main thread, unless the service is gone
                // by then. The playing field is read when this runs, so the latest requested state
                // wins.
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            updateNotification(playing);
                        }
                    }
                });
            }
        };
    }

    private void initNotificationManager() {
        // The shared manager from NotificationHelper is used rather than one fetched here.
        notificationManager = NotificationHelper.getInstance().getNotificationManager();
    }

    private void buildNotification() {
        // Keeps an existing builder instead of building a second one.
        if (builder != null) return;
        builder = new Notification.Builder(this);
        builder.setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.mipmap.noti_small_icon)                                       //通知栏小图标
                .setContentTitle(appContext.getResources().getString(R.string.appName))  //通知栏标题
                .setContentText(getContentText())                                             //通知栏内容
                .setOngoing(true)                                                             //禁止滑动删除
                .setVibrate(new long[]{0})                                               //静音
                .setSound(null)                                                               //静音
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // MediaStyle ties the notification to the session created in initialize.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken()));
            builder.setContentTitle(appContext.getResources().getString(R.string.appName));  //通知栏标题
            builder.setContentText(getContentText());                                             //通知栏内容
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("presence_channel_id");
            // On Android O and later the service enters the foreground as soon as it is created.
            startForeground(10, builder.build());
        }
    }

    /**
     * All four share request code 10 but stay distinct pending intents because their actions
     * differ; FLAG_UPDATE_CURRENT refreshes extras on reuse.
     */
    private void initPendingIntents() {
        Intent playPauseIntent = new Intent(this, MusicService.class);
        playPauseIntent.setAction("com.breezen.presence.ACTION_PLAY_PAUSE");
        this.playPauseIntent = PendingIntent.getService(this, 10, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction("com.breezen.presence.ACTION_PLAY_PREVIOUS");
        previousIntent = PendingIntent.getService(this, 10, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction("com.breezen.presence.ACTION_PLAY_NEXT");
        this.nextIntent = PendingIntent.getService(this, 10, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setAction("com.breezen.presence.ACTION_MAIN_ACTIVITY");
        contentIntent = PendingIntent.getActivity(this, 10, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleNotifyUpdate(boolean playing) {
        // With no track or no cover URL nothing is stored or posted, so playing keeps its old
        // value.
        if (trackInfo == null) return;
        if (TextUtils.isEmpty(trackInfo.coverUrl)) return;
        this.playing = playing;

        // Updates within 300 ms of the last notify are collapsed into one delayed update
        if (System.currentTimeMillis() - lastNotifyTime > 300) {
            // A call more than 300 ms after the last post runs at once; for example, a post at
            // t=1000 followed by a call at t=1100 takes the delayed branch and runs near t=1400.
            NetThread.getHandler().post(updateTask);
        } else {
            NetThread.getHandler().removeCallbacks(updateTask);
            NetThread.postDelayed(updateTask, 300);
        }
    }

    /**
     * Rebuilds the builder from scratch because addAction appends, and reusing the old builder
     * would pile up buttons. isMusic true gives previous/toggle/next; false gives the toggle only.
     */
    private void addNotificationActions(boolean playing, boolean isMusic) {
        // The specs are built once and reused; only the builder is rebuilt each time.
        if (previousAction == null) {
            previousAction = new ActionSpec(R.mipmap.inform_last_icon, "", previousIntent);
        }
        if (suspendAction == null) {
            suspendAction = new ActionSpec(R.mipmap.inform_suspend_icon, "", playPauseIntent);
        }
        if (playAction == null) {
            playAction = new ActionSpec(R.mipmap.inform_play_icon, "", playPauseIntent);
        }
        if (nextAction == null) {
            nextAction = new ActionSpec(R.mipmap.inform_next_icon, "", nextIntent);
        }
        // The replaced builder drops any large icon from before, which updateNotification then
        // sets again from the cache.
        builder = new Notification.Builder(this);
        builder.setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.mipmap.noti_small_icon)                                      //通知栏小图标
                .setContentTitle(appContext.getResources().getString(R.string.appName))  //通知栏标题
                .setContentText(getContentText())                                            //通知栏内容
                .setOngoing(true)                                                            //禁止滑动删除
                .setVibrate(new long[]{0})                                              //静音
                .setSound(null)                                                              //静音
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken()));
            builder.setContentTitle(appContext.getResources().getString(R.string.appName));  //通知栏标题
            builder.setContentText(getContentText());                                             //通知栏内容
        }
        // Only the channel id is set here; foreground state stays from ensureForeground or
        // buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("presence_channel_id");
        }
        if (isMusic) {
            if (playing) {
                builder.addAction(new Notification.Action(previousAction.icon, previousAction.title, previousAction.intent));
                builder.addAction(new Notification.Action(suspendAction.icon, suspendAction.title, suspendAction.intent));
                builder.addAction(new Notification.Action(nextAction.icon, nextAction.title, nextAction.intent));
            } else {
                builder.addAction(new Notification.Action(previousAction.icon, previousAction.title, previousAction.intent));
                builder.addAction(new Notification.Action(playAction.icon, playAction.title, playAction.intent));
                builder.addAction(new Notification.Action(nextAction.icon, nextAction.title, nextAction.intent));
            }
        } else {
            if (playing) {
                builder.addAction(new Notification.Action(suspendAction.icon, suspendAction.title, suspendAction.intent));
            } else {
                builder.addAction(new Notification.Action(playAction.icon, playAction.title, playAction.intent));
            }
        }
    }

    private void updateNotification(boolean playing) {
        // Without a track the existing builder is posted as it is, with no buttons or large icon.
        if (trackInfo != null) {
            // trackInfo.isMusic selects the three-button layout.
            addNotificationActions(playing, trackInfo.isMusic);
            if (trackInfo.coverUrl != null) {
                Bitmap bitmap = bitmapCache.get(trackInfo.coverUrl);
                // A cover not yet in the cache, or one that failed to load, leaves the
                // notification without a large icon.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
            }
        }
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(getTitle());
        // The timestamp is taken just before notify, so scheduleNotifyUpdate measures its 300 ms
        // from the last actual post.
        lastNotifyTime = System.currentTimeMillis();
        // Id 10 matches startForeground, so this replaces the foreground notification instead of
        // adding one.
        notificationManager.notify(10, builder.build());
    }

    /**
     * The subtitle is used only when the default locale language is zh and the subtitle is
     * non-empty; otherwise trackInfo.title is shown, and "" when there is no track.
     */
    private String getTitle() {
        if (trackInfo == null) return "";
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            if (!TextUtils.isEmpty(trackInfo.subTitle)) {
                return trackInfo.subTitle;
            }
        }

        return trackInfo.title;
    }

    private String getContentText() {
        // With no track the music text is shown, the same as for a music track.
        if (trackInfo == null) return appContext.getResources().getString(R.string.notification_music);
        if (trackInfo.isMusic) {
            return appContext.getResources().getString(R.string.notification_music);
        } else {
            return appContext.getResources().getString(R.string.notification_meditation);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
