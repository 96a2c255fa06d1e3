/*
 * Drives the app's audio player and recorder through FlutterHost, which stands in for the Dart
 * side: method calls go out on the PLAYER and RECORDER channels, replies come back through call,
 * and player events are read from the event channel with lastEvent. The tests cover a track's
 * replies and events, the media notification with its downloaded cover and buttons, pausing on
 * focus loss and ringing calls, voice message playback and recording cut into segments.
 * Robolectric's media player gives every source a length of DURATION, and moving the clock with
 * advance plays it.
 */
package com.lorrero.presence;

import static com.lorrero.presence.FlutterHost.DURATION;
import static com.lorrero.presence.FlutterHost.NOT_IMPLEMENTED;
import static com.lorrero.presence.FlutterHost.PLAYER;
import static com.lorrero.presence.FlutterHost.RECORDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lorrero.presence.audio.MusicService;
import com.lorrero.presence.d.AudioThread;
import com.lorrero.presence.e.DirUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The Presence app's audio jobs, driven over its Flutter channels from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    private static final String URI = "http://media.example/walk.mp3";

    /**
     * Sends the player's init with a fixed title and subtitle; coverUrl picks the notification
     * cover, and isMusic decides whether the notification gets three buttons or one.
     */
    private static Object init(FlutterHost host, String coverUrl, boolean isMusic) {
        return host.call(PLAYER, "init", "uri", URI, "title", "Morning Walk", "subTitle", "Day 1",
                "coverUrl", coverUrl, "isMusic", isMusic);
    }

    private static Map<?, ?> event(Object event) {
        return (Map<?, ?>) event;
    }

    @Test
    public void trackPlaybackRepliesAndEvents() {
        FlutterHost host = new FlutterHost();
        // Before any init the player answers isPlaying with false and accepts release, replying 1.
        assertEquals(false, host.call(PLAYER, "isPlaying"));
        assertEquals(1, host.call(PLAYER, "release"));

        assertEquals(Map.of("textureId", 11111), init(host, "", false));
        assertEquals("initialized", event(host.lastEvent()).get("event"));
        // The duration comes as a Long, and map equality tells Long from Integer, hence the casts
        // here and the 1200L below, while position itself replies an Integer.
        assertEquals((long) DURATION, event(host.lastEvent()).get("duration"));

        assertEquals(1, host.call(PLAYER, "play"));
        assertEquals(true, host.call(PLAYER, "isPlaying"));
        assertEquals(1, host.call(PLAYER, "pause"));
        assertEquals(false, host.call(PLAYER, "isPlaying"));
        // The seek location is sent as a string yet read back as the number 1200.
        assertEquals(1, host.call(PLAYER, "seekTo", "location", "1200"));
        assertEquals(1200, host.call(PLAYER, "position"));
        assertEquals(Map.of("amr", false, "position", 1200L, "duration", (long) DURATION), host.call(PLAYER, "progress"));
        assertEquals(1, host.call(PLAYER, "setLooping", "looping", false));
        assertEquals(1, host.call(PLAYER, "setVolume", "volume", 0.5));

        assertEquals(1, host.call(PLAYER, "play"));
        // After play, moving the clock by the full DURATION ends the track, and the completion
        // event carries isMusic false as given to init.
        host.advance(DURATION);
        assertEquals(Map.of("event", "completion", "isMusic", false), host.lastEvent());

        assertEquals(1, host.call(PLAYER, "stop"));
        assertEquals(1, host.call(PLAYER, "reset"));
        assertEquals(1, host.call(PLAYER, "release"));
        assertEquals(NOT_IMPLEMENTED, host.call(PLAYER, "shuffle"));

        // A Flutter asset reaches the player as its path in the APK.
        assertEquals("assets:///flutter_assets/audio/rain.mp3", host.send(PLAYER, "init", "asset", "audio/rain.mp3", "isMusic", false)
                .getStringExtra("com.breezen.presence.ijkplayer.init.datasource"));
    }

    @Test
    public void notificationWithCoverAndButtons() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream widePng = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", widePng);
        // The server answers on its own thread, so fetched paths go in a concurrent list the test
        // can read; duringFetch is a one-slot holder the handler runs before replying, letting the
        // test act while a download is in flight.
        List<String> fetched = new CopyOnWriteArrayList<>();
        Runnable[] duringFetch = {() -> { }};
        // Port 0 lets the system choose a free loopback port, read back below to build the cover
        // addresses.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            duringFetch[0].run();
            byte[] body = (exchange.getRequestURI().getPath().equals("/wide.png") ? widePng : png).toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            FlutterHost host = new FlutterHost();
            NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            init(host, base + "/cover.png", true);
            host.advance(400);

            Notification notification = shadowOf(manager).getNotification(10);
            assertEquals(List.of("/cover.png"), fetched);
            assertEquals("Morning Walk", notification.extras.getString(Notification.EXTRA_TITLE));
            Bitmap icon = notification.getLargeIcon().getBitmap();
            // The 4x2 cover shows as a 2x2 large icon, and the 6x3 one later shows 3 pixels wide,
            // consistent with a square of the shorter side.
            assertEquals(Arrays.asList(2, 2), Arrays.asList(icon.getWidth(), icon.getHeight()));
            Notification.Action[] actions = notification.actions;
            assertEquals(3, actions.length);

            List<Object> sent = new ArrayList<>();
            // play/pause twice, previous, next; taps 300 ms apart or less would be dropped
            for (int button : new int[]{1, 1, 0, 2}) {
                actions[button].actionIntent.send();
                host.advance(400);
                sent.add(event(host.lastEvent()).get("event"));
            }
            assertEquals(List.of("notificationPlay", "notificationPause", "previous", "next"), sent);

            // Re-initialising with isMusic false leaves a notification with one button instead of
            // three.
            init(host, base + "/cover.png", false);
            host.advance(400);
            assertEquals(1, shadowOf(manager).getNotification(10).actions.length);

            assertEquals(1, host.call(PLAYER, "cancelNotify"));
            assertNull(shadowOf(manager).getNotification(10));

            // A track started while the cover of the one before is downloading gets its own cover.
            Intent next = host.send(PLAYER, "init", "uri", URI, "coverUrl", base + "/wide.png", "isMusic", true);
            MusicService service = ReflectionHelpers.<ServiceController<MusicService>>getField(host, "service").get();
            // The hook fires during the next fetch, /slow.png: it first clears itself so the
            // /wide.png fetch runs plainly, then hands the held start to the service as start id
            // 100 and waits up to 5 s until AudioThread runs a task posted after it, so anything
            // the start posted there has run before the slow cover is returned.
            duringFetch[0] = () -> {
                duringFetch[0] = () -> { };
                service.onStartCommand(next, 0, 100);
                CountDownLatch started = new CountDownLatch(1);
                AudioThread.post(started::countDown);
                try {
                    assertTrue(started.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            };
            init(host, base + "/slow.png", true);
            host.advance(400);
            assertEquals(List.of("/cover.png", "/slow.png", "/wide.png"), fetched);
            // The three-pixel width shows the icon came from /wide.png, not from the older
            // /slow.png whose reply arrived after the newer start.
            assertEquals(3, shadowOf(manager).getNotification(10).getLargeIcon().getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void focusLossAndRingingPause() {
        FlutterHost host = new FlutterHost();
        init(host, "", false);
        host.call(PLAYER, "play");
        AudioManager audio = (AudioManager) host.activity.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // This is the listener from the player's most recent focus request, so calling it stands
        // in for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        TelephonyManager phone = (TelephonyManager) host.activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

        // The focus listener runs on AudioThread, the handler the focus request names.
        Runnable[] changes = {
                () -> AudioThread.getHandler().post(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)),
                () -> AudioThread.getHandler().post(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)),
                () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING),
                () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE)};
        List<Object> seen = new ArrayList<>();
        // After each change the host runs the app's loopers, then the last event and the playing
        // state are both recorded, two entries per change.
        for (Runnable change : changes) {
            change.run();
            host.run();
            seen.add(event(host.lastEvent()).get("event"));
            seen.add(host.call(PLAYER, "isPlaying"));
        }
        assertEquals(List.of("notificationPause", false, "notificationPlay", true,
                "notificationPause", false, "notificationPlay", true), seen);

        // Once the user has paused, neither a focus gain nor the end of a call plays again.
        host.call(PLAYER, "pause");
        // Replayed after the user's pause, every change, a loss or ring included, must leave the
        // player stopped.
        for (Runnable change : changes) {
            change.run();
            host.run();
            assertEquals(false, host.call(PLAYER, "isPlaying"));
        }

        // A closed screen hears no more calls.
        host.controller.destroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // With the activity destroyed, a ring leaves no MusicService start queued, which is how
        // the test sees calls are no longer heard.
        assertNull(shadowOf(host.activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void voiceMessagePlayback() throws IOException {
        FlutterHost host = new FlutterHost();
        assertEquals(false, host.call(PLAYER, "isAmrPlaying"));
        assertEquals(1, host.call(PLAYER, "releaseAmr"));

        File voice = new File(host.activity.getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), "#!AMR\n".getBytes());
        assertEquals(1, host.call(PLAYER, "initAmrPlayer", "voicePath", voice.getPath()));
        // initAmrPlayer starts playback at once, without a separate play call.
        assertEquals(true, host.call(PLAYER, "isAmrPlaying"));
        host.advance(1000);
        assertEquals(1, host.call(PLAYER, "pauseAmr"));
        assertEquals(false, host.call(PLAYER, "isAmrPlaying"));
        // The paused voice message reports 1000 ms of DURATION, with amr true to tell it apart
        // from a track's progress.
        assertEquals(Map.of("amr", true, "position", 1000L, "duration", (long) DURATION), host.call(PLAYER, "progress"));
        assertEquals(1, host.call(PLAYER, "resumeAmr"));
        // Resumed at 1000 ms, a further full DURATION passes the 3000 ms end, giving the
        // amrCompletion event.
        host.advance(DURATION);
        assertEquals(Map.of("event", "amrCompletion"), host.lastEvent());
        assertEquals(1, host.call(PLAYER, "releaseAmr"));
    }

    @Test
    public void recordingCutIntoAmrSegments() throws Exception {
        FlutterHost host = new FlutterHost();
        // At 8 kHz each read is 250 ms: a 2750 ms and a 2250 ms segment, each cut by 2 s of
        // quiet, then a 1000 ms one that is still open at stop and dropped.
        FlutterHost.Microphone mic = new FlutterHost.Microphone("LLLL........LL........L....");
        // The reply is null, not NO_REPLY, so the app did answer, with a null result.
        assertNull(host.call(RECORDER, "startRecorder"));
        assertEquals(true, host.call(RECORDER, "isRecording"));
        // done counts down once the microphone is read past its 27-letter script, so every
        // scripted read has happened before stop.
        assertTrue(mic.done.await(5, TimeUnit.SECONDS));

        // The paths come back joined by "@*"; the star is escaped because split takes a regex.
        String[] paths = ((String) host.call(RECORDER, "stopRecorder")).split("@\\*");
        assertEquals(false, host.call(RECORDER, "isRecording"));
        assertEquals(2, paths.length);
        for (String path : paths) {
            assertEquals(DirUtil.getDir("amr"), new File(path).getParent());
            byte[] amr = Files.readAllBytes(new File(path).toPath());
            assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(amr, 6));
        }
        assertTrue(paths[0].endsWith("+2.amr") && paths[1].endsWith("+2.amr"));
        // The pcm and wav folders must be empty after stop, so no file of either kind is left
        // behind.
        assertEquals(0, new File(DirUtil.getDir("pcm")).list().length);
        assertEquals(0, new File(DirUtil.getDir("wav")).list().length);
        // A second stop, with nothing recording, replies an empty string.
        assertEquals("", host.call(RECORDER, "stopRecorder"));
    }
}
