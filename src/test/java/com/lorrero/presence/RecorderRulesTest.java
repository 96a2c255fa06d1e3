package com.lorrero.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import com.lorrero.presence.audio.VoiceRecorder;
import com.lorrero.presence.e.PcmToWavConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The rules the recording jobs rest on: the voice segment cut and the WAV header. */
@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {

    @Test
    public void segmentEndsAfterTwoSecondsOfQuietOrAtStop() throws InterruptedException {
        FlutterHost.reset();
        long[] start = {-1};
        StringBuffer log = new StringBuffer();
        VoiceRecorder recorder = new VoiceRecorder(new VoiceRecorder.VoiceCallback() {
            @Override
            public void onVoiceStart(long millis) {
                start[0] = start[0] < 0 ? millis : start[0];
                log.append(" S").append(millis - start[0]).append(' ');
            }

            @Override
            public void onVoiceData(byte[] data, int size) {
                log.append('d');
            }

            @Override
            public void onVoiceEnd(long millis) {
                log.append(" E").append(millis - start[0]);
            }
        });
        // Reads of 250 ms: quiet before speech is dropped, a 1750 ms pause stays in the segment,
        // the read that completes 2000 ms of quiet ends it (and is dropped), and stop ends the next.
        FlutterHost.Microphone mic = new FlutterHost.Microphone("qqLqqqqqqqLqqqqqqqqLqq");
        recorder.start();
        assertTrue(mic.done.await(5, TimeUnit.SECONDS));
        recorder.stop();
        assertTrue(log.toString(), log.toString().matches(" S0 d{16} E4000 S4250 d{3,} E4750"));
    }

    private static String header(String wavPath) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(wavPath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[4];
        StringBuilder text = new StringBuilder();
        for (char field : "TiTTissiissTi".toCharArray()) {
            if (field == 'T') {
                wav.get(tag);
                text.append(new String(tag));
            } else {
                text.append(field == 'i' ? wav.getInt() : wav.getShort());
            }
            text.append(' ');
        }
        byte[] data = new byte[wav.remaining()];
        wav.get(data);
        return text + Arrays.toString(data);
    }

    @Test
    public void pcmToWavWritesHeaderThenData() throws Exception {
        File dir = PresenceApplication.getInstance().getCacheDir();
        String pcm = new File(dir, "a.pcm").getPath();
        String wav = new File(dir, "a.wav").getPath();
        Files.write(new File(pcm).toPath(), new byte[]{1, 2, 3, 4, 5, 6});

        assertTrue(PcmToWavConverter.convert(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm, wav));
        assertEquals("RIFF 42 WAVE fmt  16 1 1 8000 16000 2 16 data 6 [1, 2, 3, 4, 5, 6]", header(wav));
        assertTrue(PcmToWavConverter.convert(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_8BIT, pcm, wav));
        assertEquals("RIFF 42 WAVE fmt  16 1 2 44100 88200 2 8 data 6 [1, 2, 3, 4, 5, 6]", header(wav));

        assertFalse(PcmToWavConverter.convert(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                new File(dir, "missing.pcm").getPath(), wav));
    }
}
