/*
 * Acts as the Flutter side of the Presence app inside Robolectric, with FlutterHost hosting
 * MainActivity. call prints each method call in a compact form, sends it through the host, prints
 * the reply and then any events that have arrived since the last print. run plays a stream, seeks
 * and lets it end, plays an AMR voice file to its end, and records from a scripted microphone.
 * Time moves only through host.advance, so events that depend on time show up after those calls.
 */
package com.lorrero.presence;

import static com.lorrero.presence.FlutterHost.PLAYER;
import static com.lorrero.presence.FlutterHost.RECORDER;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Flutter side of the Presence app: starts MainActivity, listens on the event channel
 * and sends method calls on the player and recorder channels, printing every reply and event.
 * Run: mvn -B -q test -Dtest=PresenceExample
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceExample {
    private FlutterHost host;
    private int printed;

    /**
     * Takes the last path segment of the channel name plus the method, e.g. "init(uri=...,
     * title=...)". args alternates key and value, so its length must be even.
     */
    private void call(String channel, String method, Object... args) {
        StringBuilder line = new StringBuilder(channel.substring(channel.lastIndexOf('/') + 1)).append('.').append(method);
        for (int i = 0; i < args.length; i += 2) {
            line.append(i == 0 ? "(" : ", ").append(args[i]).append('=').append(args[i + 1]);
        }
        System.out.println(line.append(args.length > 0 ? ")" : "()"));
        Object reply = host.call(channel, method, args);
        // NO_REPLY is compared by identity, so it can be told apart from a call that replied null.
        System.out.println(reply == FlutterHost.NO_REPLY ? "  (no reply)" : "  reply: " + reply);
        printEvents();
    }

    private void printEvents() {
        // printed is the number of host events already shown, so each event is printed once across
        // call and the explicit printEvents calls.
        for (; printed < host.events.size(); printed++) {
            System.out.println("  event: " + host.events.get(printed));
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("Launching MainActivity; each medium lasts " + FlutterHost.DURATION + " ms");
        host = new FlutterHost();

        call(PLAYER, "isPlaying");
        call(PLAYER, "init", "uri", "https://media.example/evening-calm.mp3", "title", "Evening Calm",
                "subTitle", "Breathing", "coverUrl", "", "isMusic", false);
        call(PLAYER, "play");
        System.out.println("(1500 ms pass)");
        // Moves the host's clock forward by 1500 ms, so the following position call reports time
        // that has passed in playback.
        host.advance(1500);
        call(PLAYER, "position");
        call(PLAYER, "pause");
        call(PLAYER, "seekTo", "location", "2500");
        call(PLAYER, "progress");
        call(PLAYER, "isPlaying");
        call(PLAYER, "play");
        System.out.println("(the track plays to its end)");
        host.advance(FlutterHost.DURATION);
        printEvents();
        call(PLAYER, "rewind");

        File voice = new File(host.activity.getCacheDir(), "hello.amr");
        // Writes only the AMR header line to the cache file, just enough to give initAmrPlayer a
        // path to an existing file.
        Files.write(voice.toPath(), "#!AMR\n".getBytes());
        call(PLAYER, "initAmrPlayer", "voicePath", voice.getPath());
        call(PLAYER, "isAmrPlaying");
        System.out.println("(the voice message plays to its end)");
        host.advance(FlutterHost.DURATION);
        printEvents();
        call(PLAYER, "releaseAmr");

        System.out.println("Microphone: 1 s of speech, 2 s of quiet, then 0.5 s of speech still open at stop");
        // The pattern string scripts the microphone input described in the line printed above.
        FlutterHost.Microphone mic = new FlutterHost.Microphone("LLLL........LL");
        call(RECORDER, "startRecorder");
        call(RECORDER, "isRecording");
        // Blocks until the microphone has played its whole pattern, or for 5 seconds at most,
        // before stopRecorder is sent.
        mic.done.await(5, TimeUnit.SECONDS);
        call(RECORDER, "stopRecorder");
        call(RECORDER, "isRecording");
    }
}
