/*
 * Bridges Flutter calls to a background music service that drives an ijk player and an amr player.
 * Each call on the audioPlayer method channel is saved under a generated key, turned into an
 * Intent with an action and extras, and handed to MusicService.startMusicService. The service
 * answers through a ResultReceiver on the main handler; handleIjkResult or handleAmrResult then
 * either finds the saved Result by its key and completes it, or pushes an event or error through
 * the event sink. Audio focus and phone call state feed the same service through notifyPlay and
 * notifyPause. setUp must run before any call arrives, and dispose detaches the channels, the
 * listeners and the focus.
 */
package com.lorrero.presence.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorrero.ijk_plugin.QueuedEventSink;
import com.lorrero.presence.PresenceApplication;
import com.lorrero.presence.d.AudioThread;
import com.lorrero.presence.e.Logger;
import com.lorrero.presence.e.MainThreadHandler;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * State here is shared by both players: one pending-results map, one event sink and one audio
 * focus request. It is touched from the method handler, the result receivers, the phone listener
 * and the focus listener.
 */
public class FlutterAudioPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "b";
    /**
     * Set as soon as init is sent, before the service answers, and cleared by release. While
     * false, isPlaying answers false and release answers 1 at once, without reaching the service.
     */
    private boolean ijkInitialized = false;//ijkplayer是否初始化过
    /**
     * The amr counterpart of ijkInitialized. initAmrPlayer sets it, releaseAmr clears it, and it
     * gates isAmrPlaying and releaseAmr the same way.
     */
    private boolean amrInitialized = false;//amrPlayer是否初始化过
    private MethodChannel methodChannel;//Flutter层回调通道
    private EventChannel eventChannel;//Native层回调Flutter的通道
    /**
     * Wraps the sink that onListen hands over. Events and errors from both result handlers go
     * through it, and each handler checks it for null because dispose clears it.
     */
    private QueuedEventSink eventSink;//ijkplayer eventSink回调对象
    /**
     * Holds one entry per call sent to the service. It is null after dispose; onMethodCall then
     * stores nothing and sends a null key, so replies to such calls find no Result.
     */
    private HashMap<String, MethodChannel.Result> pendingResults;//保存method回调，key资源id,value资源值
    /**
     * Incremented on every call, so two calls to the same method still get distinct keys. For
     * example, the third call overall, "play", gets the key "3_play".
     */
    private int requestCounter;//获取请求资源id的计数
    private Context context;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    /**
     * Set only when a focus loss paused a playing ijk player. It is consumed by the next
     * AUDIOFOCUS_GAIN.
     */
    private boolean resumeOnFocusGain = false;
    /**
     * Set at ringing from whether the ijk player was playing. It is consumed when the line goes
     * idle.
     */
    private boolean resumeAfterCall = false;

    private AudioManager audioManager = null;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Starts at 0, which equals AUDIOFOCUS_NONE. It stores what requestAudioFocus returns, and a
     * granted request returns 1, the same value as AUDIOFOCUS_GAIN, so requestAudioFocus can skip
     * repeat requests. A failed (0) or delayed (2) answer leaves the next call to ask again.
     */
    private int audioFocusState;// audio focus，当前音频焦点状态 假定没有焦点
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("flutter>>>", "focusChange = " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocusGain) {
                    // The flag is cleared before notifyPlay, so a second AUDIOFOCUS_GAIN in a row
                    // sends play only once.
                    resumeOnFocusGain = false;
                    notifyPlay();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Marking focus as lost makes the next requestAudioFocus ask the system again
                // instead of returning early.
                audioFocusState = AudioManager.AUDIOFOCUS_NONE;
                // Only a playing ijk player is paused. The flag lets the next AUDIOFOCUS_GAIN
                // resume it once through the service, and an amr player is left untouched.
                if (AudioPlayer.getInstance().isIjkPlaying(null)) {
                    resumeOnFocusGain = true;
                    notifyPause();
                }
            }
        }
    };

    public FlutterAudioPlugin() {
        // The application-wide context is used for the system services and every Intent, so the
        // plugin does not hold an activity.
        this.context = PresenceApplication.getInstance();
    }

    /**
     * Registers this object on the audioPlayer method channel and opens a separate event channel.
     * It creates the pending-results map and starts the phone listener, so it must run once before
     * any call or event.
     */
    public void setUp(PluginRegistry registry) {
        PluginRegistry.Registrar registrar = registry.registrarFor("com.lorrero.presence.plugins/audioPlayer");
        methodChannel = new MethodChannel(registrar.messenger(), "com.lorrero.presence.plugins/audioPlayer");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(registrar.messenger(), "presence.com/flutter_audio/Events");
        eventSink = new QueuedEventSink();
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                // Only while Flutter listens does the queued sink have a delegate. onCancel sets
                // it back to null.
                eventSink.setDelegate(sink);
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink.setDelegate(null);
            }
        });

        pendingResults = new HashMap<>();

        listenPhoneState();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // The key goes into the intent and comes back in the service's resultData. That is how a
        // reply finds the Result of the call that caused it.
        String method_result_key = null;
        if (pendingResults != null) {
            requestCounter++;
            method_result_key = requestCounter + "_" + methodCall.method;
            pendingResults.put(method_result_key, result);
        }
        String method_name = methodCall.method;
        Log.d(TAG, "method_name =" + method_name);
        Intent service = new Intent(context, MusicService.class);
        // Limiting the intent to this package keeps it from resolving to another app's service.
        service.setPackage(context.getPackageName());
        service.putExtra("method_result_key", method_result_key);
        switch (method_name) {
            case "init":
                ijkInitialized = true;
                // Focus is requested before the player is set up, so playback started by init does
                // not compete with another app's audio.
                requestAudioFocus();
                boolean isMusic = methodCall.argument("isMusic");
                final String title = methodCall.argument("title");
                final String subTitle = methodCall.argument("subTitle");
                String coverUrl = methodCall.argument("coverUrl");
                service.setAction("com.breezen.presence.ijkplayer.init");
                // The receiver posts to the main handler, so handleIjkResult completes Flutter
                // Results and sink events on the main thread. Only init and initAmrPlayer attach a
                // receiver; every other action sends just its key, and its reply reaches a handler
                // only through one of these receivers.
                service.putExtra("com.breezen.presence.ijk.result.receiver", new ResultReceiver(MainThreadHandler.getMainHandler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        handleIjkResult(resultCode, resultData);
                    }
                });
                String url = "";
                // The uri is read only when no asset argument is given. A Flutter asset lies under
                // flutter_assets in the APK, and the player opens it through assets:///.
                if (methodCall.argument("asset") == null) {
                    url = methodCall.argument("uri");
                } else {
                    url = "assets:///flutter_assets/" + methodCall.argument("asset");
                }
                service.putExtra("com.breezen.presence.ijkplayer.init.datasource", url);
                service.putExtra("com.breezen.presence.ijkplayer.init.music", isMusic);
                service.putExtra("com.breezen.presence.ijkplayer.init.title", title);
                service.putExtra("com.breezen.presence.ijkplayer.init.sub_title", subTitle);
                service.putExtra("com.breezen.presence.ijkplayer.init.coverurl", coverUrl);
                Log.w(TAG, "method mMethodChannel call ijk init: " + isMusic + ", title: " + title + ", coverUrl: " + coverUrl + ", url: " + url);
                MusicService.startMusicService(service);
                break;
            case "setLooping":
                Log.w(TAG, "method mMethodChannel call ijk setLooping");
                boolean isLooping = methodCall.argument("looping");
                service.setAction("com.breezen.presence.ijkplayer.lopping");
                service.putExtra("com.breezen.presence.ijkplayer.set.lopping", isLooping);
                MusicService.startMusicService(service);
                break;
            case "setVolume":
                Log.w(TAG, "method mMethodChannel call ijk setVolume");
                double volume = methodCall.argument("volume");
                service.setAction("com.breezen.presence.ijkplayer.volume");
                service.putExtra("com.breezen.presence.ijkplayer.set.volume", volume);
                MusicService.startMusicService(service);
                break;
            case "play":
                Log.w(TAG, "method mMethodChannel call ijk play");
                // Play asks for focus again because a loss or release may have dropped it.
                // requestAudioFocus returns at once if focus is still held.
                requestAudioFocus();
                service.setAction("com.breezen.presence.ijkplayer.ijkPlay");
                MusicService.startMusicService(service);
                break;
            case "stop":
                Log.w(TAG, "method mMethodChannel call ijk stop");
                service.setAction("com.breezen.presence.ijkplayer.ijkStop");
                MusicService.startMusicService(service);
                break;
            case "pause":
                Log.w(TAG, "method mMethodChannel call ijk pause");
                service.setAction("com.breezen.presence.ijkplayer.ijkPause");
                MusicService.startMusicService(service);
                break;
            case "seekTo":
                Log.w(TAG, "method mMethodChannel call ijk seekTo");
                // The location argument is read as a string and parsed into a long before being
                // sent.
                long location = Long.parseLong(methodCall.argument("location"));
                service.setAction("com.breezen.presence.ijkplayer.seekto");
                service.putExtra("com.breezen.presence.ijkplayer.seekto.location", location);
                MusicService.startMusicService(service);
                break;
            case "position":
                Log.w(TAG, "method mMethodChannel call ijk position");
                service.setAction("com.breezen.presence.ijkplayer.getposition");
                MusicService.startMusicService(service);
                break;
            case "progress":
                Log.w(TAG, "method mMethodChannel call ijk progress");
                service.setAction("com.breezen.presence.ijkplayer.getprogress");
                MusicService.startMusicService(service);
                break;
            case "isPlaying":
                // Answered here without the service. The key stored above is removed, because no
                // reply will ever come to take it out.
                if (!ijkInitialized) {
                    result.success(false);
                    if (pendingResults != null) {
                        pendingResults.remove(method_result_key);
                    }
                    return;
                }
                Log.w(TAG, "method mMethodChannel call ijkIsPlaying()");
                service.setAction("com.breezen.presence.ijkplayer.ijkIsplay");
                MusicService.startMusicService(service);
                break;
            case "release":
                if (!ijkInitialized) {
                    // Answers 1, the same value the ijk handler sends for a plain acknowledged
                    // action.
                    result.success(1);
                    if (pendingResults != null) {
                        pendingResults.remove(method_result_key);
                    }
                    return;
                }
                Log.w(TAG, "method mMethodChannel call ijk release");
                // Both players share one focus request, so releasing either player abandons focus
                // for both.
                abandonAudioFocus();
                ijkInitialized = false;
                service.setAction("com.breezen.presence.ijkplayer.release");
                MusicService.startMusicService(service);
                break;
            case "reset":
                Log.w(TAG, "method mMethodChannel call ijk reset");
                service.setAction("com.breezen.presence.ijkplayer.ijkReset");
                MusicService.startMusicService(service);
                break;
            case "cancelNotify":
                Log.w(TAG, "method mMethodChannel call ijk cancelNotify");
                service.setAction("com.breezen.presence.ijkplayer.remover.notify");
                MusicService.startMusicService(service);
                break;
            case "initAmrPlayer":
                Logger.warn(TAG, "method mMethodChannel call initAmrPlayer()");
                requestAudioFocus();
                amrInitialized = true;
                String voicePath = methodCall.argument("voicePath");
                service.setAction("com.breezen.presence.amrplayer.init");
                service.putExtra("com.breezen.presence.amrplayer.init.path", voicePath);
                // It uses the same extra name as the ijk receiver, but its replies go to
                // handleAmrResult.
                service.putExtra("com.breezen.presence.ijk.result.receiver", new ResultReceiver(MainThreadHandler.getMainHandler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        handleAmrResult(resultCode, resultData);
                    }
                });
                MusicService.startMusicService(service);
                break;
            case "resumeAmr":
                Logger.warn(TAG, "method mMethodChannel call resumeAmr()");
                requestAudioFocus();
                service.setAction("com.breezen.presence.amrplayer.resume");
                MusicService.startMusicService(service);
                break;
            case "pauseAmr":
                Logger.warn(TAG, "method mMethodChannel call pauseAmr()");
                service.setAction("com.breezen.presence.amrplayer.pause");
                MusicService.startMusicService(service);
                break;
            case "isAmrPlaying":
                if (!amrInitialized) {
                    result.success(false);
                    if (pendingResults != null) {
                        pendingResults.remove(method_result_key);
                    }
                    return;
                }
                service.setAction("com.breezen.presence.amrplayer.isplay");
                MusicService.startMusicService(service);
                break;
            case "releaseAmr":
                if (!amrInitialized) {
                    result.success(1);
                    if (pendingResults != null) {
                        pendingResults.remove(method_result_key);
                    }
                    return;
                }
                abandonAudioFocus();
                amrInitialized = false;
                service.setAction("com.breezen.presence.amrplayer.release");
                MusicService.startMusicService(service);
                break;
            default:
                // No intent is sent; Flutter gets notImplemented straight away.
                result.notImplemented();
                break;
        }
    }

    /**
     * Codes 21 and 26 become sink events and never touch the pending map. Codes 24, 31 and 20, 22,
     * 23, 25 take the saved Result out by key and complete it. Any other code is ignored, although
     * its key, if present, has already been removed.
     */
    private void handleAmrResult(int resultCode, Bundle resultData) {
        // Code 21 returns before the lookup, so an event never uses up a pending Result.
        if (resultCode == 21) {
            if (resultData != null && eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", resultData.getString("event"));
                eventSink.success(args);
            }
            return;
        }
        MethodChannel.Result callback = null;
        if (resultData != null) {
            String method_result_key = resultData.getString("method_result_key");
            if (!TextUtils.isEmpty(method_result_key)) {
                if (pendingResults != null) {
                    // Removing the entry, rather than reading it, means each Result is completed
                    // at most once. A missing or empty key leaves the callback null, and the reply
                    // is then dropped.
                    callback = pendingResults.remove(method_result_key);
                }
            }
        }
        if (resultCode == 24) {
            if (resultData != null && callback != null) {
                boolean amrisPlay = resultData.getBoolean("isplay");
                callback.success(amrisPlay);
            }
            return;
        } else if (resultCode == 31) {
            if (resultData != null && callback != null) {
                // For example, the reply amr=true, position=1200, duration=5000 reaches Flutter as
                // a map with those three entries.
                boolean isPlay = resultData.getBoolean("amr", false);
                long position = resultData.getLong("position");
                long duration = resultData.getLong("duration");
                Map<String, Object> amrResult = new HashMap<>();
                amrResult.put("amr", isPlay);
                amrResult.put("position", position);
                amrResult.put("duration", duration);
                callback.success(amrResult);
            }
            return;
        } else if (resultCode == 20 ||
                resultCode == 22 ||
                resultCode == 23 ||
                resultCode == 25) {
            if (callback != null) {
                callback.success(1);
            }
            return;
        } else if (resultCode == 26) {
            if (resultData != null && eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", resultData.getString("event"));
                args.put("position", resultData.getInt("position"));
                args.put("duration", resultData.getInt("duration"));
                eventSink.success(args);
            }
            return;
        }
    }

    /**
     * Codes 3, 5, 6 and 7 are events, code 4 is ignored, and all of these return before the key
     * lookup. Every other code removes its key first and then replies or sends an event. Only code
     * 7 is left out of the log.
     */
    private void handleIjkResult(int resultCode, final Bundle resultData) {
        if (resultCode != 7) {
            Logger.warn(TAG, "resultCode = " + resultCode);
        }
        if (resultCode == 3) {
            if (eventSink != null && resultData != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", resultData.getString("event"));
                args.put("duration", resultData.getLong("duration"));
                args.put("isMusic", resultData.getBoolean("isMusic"));
                args.put("width", resultData.getInt("width"));
                args.put("height", resultData.getInt("height"));
                eventSink.success(args);
            }
            return;
        } else if (resultCode == 4) {
            return;
        } else if (resultCode == 5) {
            if (eventSink != null && resultData != null) {
                String what = resultData.getString("what");
                String extra = resultData.getString("url");
                // The service's "what" string becomes the error code and its "url" becomes the
                // error message.
                eventSink.error(what, extra, null);
            }
            return;
        } else if (resultCode == 6) {
            if (eventSink != null && resultData != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", resultData.getString("event"));
                args.put("isMusic", resultData.getBoolean("isMusic"));
                eventSink.success(args);
            }
            return;
        } else if (resultCode == 7) {
            if (eventSink != null && resultData != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", resultData.getString("event"));
                args.put("position", resultData.getLong("position"));
                args.put("duration", resultData.getLong("duration"));
                eventSink.success(args);
            }
            return;
        }
        MethodChannel.Result callback = null;
        if (resultData != null) {
            String method_result_key = resultData.getString("method_result_key");
            if (!TextUtils.isEmpty(method_result_key)) {
                if (pendingResults != null) {
                    callback = pendingResults.remove(method_result_key);
                }
            }
        }
        if (resultCode == 31) {
            if (resultData != null && callback != null) {
                boolean isPlay = resultData.getBoolean("amr", false);
                long position = resultData.getLong("position");
                long duration = resultData.getLong("duration");
                Map<String, Object> amrResult = new HashMap<>();
                amrResult.put("amr", isPlay);
                amrResult.put("position", position);
                amrResult.put("duration", duration);
                callback.success(amrResult);
            }
        } else if (resultCode == 15) {
            if (resultData != null && callback != null) {
                boolean ijkPlay = resultData.getBoolean("ijkIsplay", false);
                callback.success(ijkPlay);
            }
        } else if (resultCode == 14) {
            if (resultData != null && callback != null) {
                long currentPos = resultData.getLong("position", 0);
                // The long position is cast to int. A value above Integer.MAX_VALUE wraps, so
                // 3,000,000,000 arrives as -1,294,967,296.
                callback.success((int) currentPos);
            }
        } else if (resultCode == 8 ||
                resultCode == 9 ||
                resultCode == 10 ||
                resultCode == 11 ||
                resultCode == 13 ||
                resultCode == 16 ||
                resultCode == 18 ||
                resultCode == 17 ||
                resultCode == 12) {
            if (callback != null) {
                callback.success(1);
            }
        } else if (resultCode == 1) {//init
            if (callback != null) {
                Map<String, Object> reply = new HashMap<>();
                // Init always replies with this fixed textureId, whatever the service sends.
                reply.put("textureId", 11111);
                callback.success(reply);
            }
        } else if (resultCode == 28) {//Notification点击播放
            // Codes 27 to 30 come after the lookup, so a key sent with them removes its entry even
            // though only the sink is used.
            if (eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", "notificationPlay");
                // Focus is taken before Flutter hears of the notification play. This happens only
                // while a sink exists.
                requestAudioFocus();
                eventSink.success(args);
            }
        } else if (resultCode == 27) {//Notification点击暂停
            if (eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", "notificationPause");
                eventSink.success(args);
            }
        } else if (resultCode == 30) {//Notification 下一个
            if (eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", "next");
                eventSink.success(args);
            }
        } else if (resultCode == 29) {//Notification 上一个
            if (eventSink != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("event", "previous");
                eventSink.success(args);
            }
        }
    }

    /**
     * 获取音频焦点
     */
    private void requestAudioFocus() {
        // Requesting again while focus is held would only repeat the request.
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN) {
            //已经是获取焦点状态
            return;
        }

        if (audioManager == null) {
            // The AudioManager is fetched once and then reused by abandonAudioFocus.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // From Android O on, the built request is kept in audioFocusRequest. Abandoning focus
        // needs that same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0
            // 创建AudioFocusRequest对象
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusListener, AudioThread.getHandler()).build();
            audioFocusState = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioFocusState = audioManager.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * 释放音频焦点
     */
    private void abandonAudioFocus() {
        // A null manager means focus was never requested. Nothing is abandoned, and the state
        // stays as it is.
        if (audioManager != null) {
            // If no request object was built yet on Android O or later, the older listener-based
            // call is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {//8.0
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            audioFocusState = AudioManager.AUDIOFOCUS_NONE;
        }
    }

    /**
     * 监听电话状态
     */
    private void listenPhoneState() {
        // Without a context no system service can be obtained, so the call listener is not set up.
        if (context == null) {
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 设置电话状态监听
        phoneCallListener = new PhoneCallListener();
        // Only call-state changes are delivered, to onCallStateChanged below.
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Notification点击播放
     */
    private void notifyPlay() {
        // The intent carries no key and no receiver, so no Flutter Result waits on it.
        Intent intent = new Intent(context, MusicService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.breezen.presence.ACTION_NOTIFY_PLAY");
        MusicService.startMusicService(intent);
    }

    /**
     * Notification点击暂停
     */
    private void notifyPause() {
        // Sent both by focus loss and by ringing. Like notifyPlay, it expects no reply.
        Intent intent = new Intent(context, MusicService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.breezen.presence.ACTION_NOTIFY_PAUSE");
        MusicService.startMusicService(intent);
    }

    /**
     * Pauses playback on ringing and resumes it when the line goes idle.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // When it rings, pause is sent; when the line goes idle, play is sent only if the
            // ringing found the ijk player playing. CALL_STATE_OFFHOOK is ignored, and exceptions
            // are caught so the listener keeps running.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:// 空闲状态，没有任何活动
                    try {
                        if (resumeAfterCall) {
                            resumeAfterCall = false;
                            notifyPlay();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:// 电话响铃
                    try {
                        // The playing state is read before notifyPause, so it reflects playback
                        // from before the call.
                        resumeAfterCall = AudioPlayer.getInstance().isIjkPlaying(null);
                        notifyPause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    public void dispose() {
        // Clears every pending callback and message on the AudioThread handler, including focus
        // changes already queued there.
        AudioThread.getHandler().removeCallbacksAndMessages(null);
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
        if (eventSink != null) {
            eventSink.setDelegate(null);
            // Once the sink is null, both result handlers skip their events.
            eventSink = null;
        }
        if (pendingResults != null) {
            pendingResults.clear();
            // With the map gone, any later call sends a null key and its reply is dropped.
            pendingResults = null;
        }
        abandonAudioFocus();
        if (telephonyManager != null) {
            // LISTEN_NONE unregisters the phone listener added in listenPhoneState.
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }

        if (methodChannel != null) {
            // The method handler is removed last, so Flutter calls stop reaching onMethodCall.
            methodChannel.setMethodCallHandler(null);
        }
    }
}
