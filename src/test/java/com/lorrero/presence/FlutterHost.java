package com.lorrero.presence;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorrero.presence.audio.AudioNotifier;
import com.lorrero.presence.audio.AudioPlayer;
import com.lorrero.presence.audio.MusicService;
import com.lorrero.presence.d.AudioThread;
import com.lorrero.presence.d.BackgroundThread;
import com.lorrero.presence.d.NetThread;
import com.lorrero.presence.e.FileLogger;
import com.lorrero.presence.e.MarketUtils;
import com.lorrero.presence.e.PreinstallPrefs;
import com.lorrero.presence.notification.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side and the system for the Presence app: launches MainActivity, listens on the
 * event channel, sends method calls, hands every recorded MusicService start to one service and
 * runs AudioThread, NetThread, BackgroundThread and the main looper until the app is quiet.
 * robolectric.properties instruments com.lorrero.presence, so the app's System.currentTimeMillis
 * follows Robolectric's clock.
 */
public class FlutterHost {
    public static final String PLAYER = "com.lorrero.presence.plugins/audioPlayer";
    public static final String RECORDER = "com.lorrero.presence.plugins/audioRecorder";
    public static final String EVENTS = "presence.com/flutter_audio/Events";
    public static final String NOT_IMPLEMENTED = "notImplemented";
    /** What call returns when the app sends no reply at all. */
    public static final String NO_REPLY = "no reply";
    /** Every medium Robolectric's player is given lasts this long (ms). */
    public static final int DURATION = 3000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Object> events = new ArrayList<>();
    private final BinaryMessenger messenger;
    private ServiceController<MusicService> service;
    private int startId;

    public FlutterHost() {
        reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.registrarFor("host").messenger();
        messenger.getStreamHandler(EVENTS).onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error " + code + ": " + message);
            }
        });
        run();
    }

    /** Sends a method call with key/value arguments, lets the app run and returns its reply. */
    public Object call(String channel, String method, Object... args) {
        Object[] reply = {NO_REPLY};
        messenger.getMethodCallHandler(channel).onMethodCall(new MethodCall(method, arguments(args)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        run();
        return reply[0];
    }

    /** Sends a method call whose reply is not awaited and takes the service start it records. */
    public Intent send(String channel, String method, Object... args) {
        messenger.getMethodCallHandler(channel).onMethodCall(new MethodCall(method, arguments(args)), null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static Map<String, Object> arguments(Object... args) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        return map;
    }

    public Object lastEvent() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Moves the clock on (media plays, delayed work comes due) and lets the app run. */
    public void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        run();
    }

    /** Starts the recorded services and idles the app's loopers until no new start comes. */
    public void run() {
        BackgroundThread.post(() -> { });
        Looper[] loopers = {AudioThread.getHandler().getLooper(), NetThread.getHandler().getLooper(),
                ((HandlerThread) ReflectionHelpers.getStaticField(BackgroundThread.class, "instance")).getLooper(),
                Looper.getMainLooper()};
        for (int pass = 0; pass < 20; pass++) {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(MusicService.class).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : loopers) {
                shadowOf(looper).idle();
            }
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Clears the app's singletons and worker threads left from an earlier test. */
    public static void reset() {
        for (Class<?> type : Arrays.asList(AudioThread.class, NetThread.class, BackgroundThread.class)) {
            HandlerThread thread = ReflectionHelpers.getStaticField(type, "instance");
            if (thread != null) {
                thread.quit();
            }
            ReflectionHelpers.setStaticField(type, "instance", null);
            ReflectionHelpers.setStaticField(type, "handler", null);
        }
        holder(AudioPlayer.class, ReflectionHelpers.callConstructor(AudioPlayer.class));
        holder(NotificationHelper.class, ReflectionHelpers.callConstructor(NotificationHelper.class));
        holder(AudioNotifier.class, ReflectionHelpers.callConstructor(AudioNotifier.class));
        ReflectionHelpers.setStaticField(PreinstallPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(FileLogger.class, "lastDay", null);
        MarketUtils.oppoMarketFound = MarketUtils.qqMarketFound = false;
    }

    private static void holder(Class<?> type, Object instance) {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(type.getClassLoader(), type.getName() + "$InstanceHolder"),
                "instance", instance);
    }

    /**
     * A microphone for Robolectric's AudioRecord, read as 8 kHz mono 16-bit: each script letter is
     * one read, and the clock moves on by the time that read covers. 'L' is speech (sample 2048),
     * 'q' is quiet just under the threshold (1920), '.' silence. After the script it gives silence
     * without moving the clock.
     */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        public final CountDownLatch done = new CountDownLatch(1);
        private final String script;
        private int next;

        public Microphone(String script) {
            this.script = script;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            char c = '.';
            if (next < script.length()) {
                c = script.charAt(next++);
                ShadowSystemClock.advanceBy(Duration.ofMillis(size / 16));
            } else {
                done.countDown();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = offset; i + 1 < offset + size; i += 2) {
                data[i] = (byte) (c == 'q' ? -128 : 0);
                data[i + 1] = (byte) (c == 'L' ? 8 : c == 'q' ? 7 : 0);
            }
            return size;
        }
    }
}
