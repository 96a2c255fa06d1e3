/*
 * Checks the voice segment rule and the WAV header through VoiceRecorder callbacks and
 * PcmToWavConverter output. The recorder tests feed scripted microphone reads and log each start,
 * data and end callback into a StringBuffer. They then stop the recorder and match the log against
 * a regex. The converter test writes a six-byte PCM file to the app cache and reads the written
 * WAV back through header.
 */
package com.lorrero.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.lorrero.presence.audio.VoiceRecorder;
import com.lorrero.presence.e.PcmToWavConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the recording jobs rest on: the voice segment cut and the WAV header. */
@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {

    @Test
    public void segmentEndsAfterTwoSecondsOfQuietOrAtStop() throws InterruptedException {
        FlutterHost.reset();
        // Offsets run from the first onVoiceStart: start stays -1 until then, so the first segment
        // logs S0 and later times are differences from it.
        long[] start = {-1};
        // A synchronized StringBuffer is used because the callbacks fire while this thread is
        // blocked in await below.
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
        // Counting the 22 reads from 0, the segment opens at read 2 and gets reads 2 to 17,
        // sixteen d's, because reads 3 to 9 are only 1750 ms of quiet. Read 18 is the eighth quiet
        // read, 2000 ms, and ends it 16 × 250 = 4000 after the start. Read 19 reopens at 17 × 250
        // = 4250, and stop closes after read 21, at 19 × 250 = 4750. d{3,} allows data reads
        // beyond those three.
        assertTrue(log.toString(), log.toString().matches(" S0 d{16} E4000 S4250 d{3,} E4750"));
    }

    @Test
    public void readErrorEndsTheLoopAndStopStillClosesTheSegment() throws InterruptedException {
        FlutterHost.reset();
        AtomicInteger reads = new AtomicInteger();
        StringBuffer log = new StringBuffer();
        // One read of speech, then the microphone is gone and every read returns an error code.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only the first read succeeds, filling the requested range with byte 8 and
                // returning size, which opens the one segment the log expects.
                if (reads.incrementAndGet() > 1) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                Arrays.fill(data, offset, offset + size, (byte) 8);
                return size;
            }
        });
        VoiceRecorder recorder = new VoiceRecorder(new VoiceRecorder.VoiceCallback() {
            @Override
            public void onVoiceStart(long millis) {
                log.append("S ");
            }

            @Override
            public void onVoiceData(byte[] data, int size) {
                log.append(size).append(' ');
            }

            @Override
            public void onVoiceEnd(long millis) {
                log.append('E');
            }
        });
        recorder.start();
        // Polls for up to 250 × 20 ms = 5 s for the failing second read, then waits 100 ms more so
        // that any further read would raise the count.
        for (int i = 0; i < 250 && reads.get() < 2; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        recorder.stop();
        // Exactly two reads show that the loop quit at the first error code.
        assertEquals(2, reads.get());
        assertTrue(log.toString(), log.toString().matches("S \\d+ E"));
    }

    private static String header(String wavPath) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(wavPath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[4];
        StringBuilder text = new StringBuilder();
        // This is the plan of the 44-byte header, read little-endian: T is a four-byte tag, i an
        // int and s a short. It gives RIFF, size, WAVE, fmt, chunk size, format, channels, rate,
        // byte rate, block align, bits, data and data size, and the rest is appended as bytes.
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
        // Mono 16-bit at 8000 Hz gives a byte rate of 8000 × 1 × 2 = 16000, block align 2, and a
        // RIFF size of 36 + 6 = 42.
        assertEquals("RIFF 42 WAVE fmt  16 1 1 8000 16000 2 16 data 6 [1, 2, 3, 4, 5, 6]", header(wav));
        // The same wav path is written again; the unchanged 42 and six-byte tail show the file is
        // rewritten, not appended to.
        assertTrue(PcmToWavConverter.convert(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_8BIT, pcm, wav));
        // Stereo 8-bit at 44100 Hz gives a byte rate of 44100 × 2 × 1 = 88200.
        assertEquals("RIFF 42 WAVE fmt  16 1 2 44100 88200 2 8 data 6 [1, 2, 3, 4, 5, 6]", header(wav));

        // A missing input makes convert return false instead of throwing.
        assertFalse(PcmToWavConverter.convert(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                new File(dir, "missing.pcm").getPath(), wav));
    }
}
