package com.lorrero.presence.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorrero.presence.e.Logger;

/**
 * Captures mono 16-bit PCM from the microphone on a background thread and splits it into voice
 * segments by level. A segment ends after 2000 ms without voice, or on stop().
 */
public class VoiceRecorder {

    private static final String TAG = "e";
    /**
     * Tried in this order, and the first rate the device accepts wins.
     */
    private static final int[] SAMPLE_RATES = {8000, 16000, 11025, 22050, 44100};

    public VoiceRecorder(VoiceCallback voiceCallback) {
        this.callback = voiceCallback;
    }

    private final Object lock = new Object();
    /**
     * The timestamp of the last time that voice is heard.
     */
    private long lastVoiceMillis = Long.MAX_VALUE;
    private long voiceStartMillis;

    private final VoiceCallback callback;

    private AudioRecord audioRecord;

    private Thread recordingThread;

    private byte[] buffer;

    /**
     * Starts recording audio.
     * <p>
     * The caller is responsible for calling {@link #stop()} later.
     */
    public void start() {
        // Stop recording if it is currently ongoing.
        stop();

        // createAudioRecord also sizes buffer; null means no rate worked.
        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            throw new RuntimeException("Cannot instantiate VoiceRecorder");
        }

        audioRecord.startRecording();

        recordingThread = new Thread(new RecordingLoop());
        recordingThread.start();
    }

    /**
     * Stops recording audio.
     */
    public void stop() {
        // Holding the same lock as the recording loop makes teardown wait for the current read and
        // its callbacks. Nulling buffer stops the loop even if the interrupt is missed.
        synchronized (lock) {
            notifyVoiceEnd();

            if (recordingThread != null) {
                recordingThread.interrupt();
                recordingThread = null;
            }

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            Logger.warn(TAG, "release audio record");
            buffer = null;
        }
    }

    /**
     * 通知语音讲话结束
     */
    private void notifyVoiceEnd() {
        // Long.MAX_VALUE means no segment is open, so an end is reported only for an open segment.
        if (lastVoiceMillis != Long.MAX_VALUE) {
            callback.onVoiceEnd(System.currentTimeMillis());

            lastVoiceMillis = Long.MAX_VALUE;
        }
    }

    /**
     * Retrieves the sample rate currently used to record audio.
     *
     * @return The sample rate of recorded audio.
     */
    public int getSampleRate() {
        if (audioRecord != null) {
            return audioRecord.getSampleRate();
        }
        return 0;
    }

    /**
     * 创建音频采集器
     *
     * @return AudioRecord
     */
    private AudioRecord createAudioRecord() {
        for (int sampleRate : SAMPLE_RATES) {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // ERROR_BAD_VALUE marks an unsupported rate, and ERROR a rate the device cannot size.
            // The buffer is sized to the minimum, so each read returns at most that many bytes.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
                continue;
            }
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                this.buffer = new byte[minBufferSize];

                Logger.warn(TAG, "createAudioRecord, sampleRate: " + sampleRate);

                return audioRecord;
            } else {
                // Recorders that failed to initialise are released before the next rate is tried.
                audioRecord.release();
            }
        }

        return null;
    }

    /**
     * 录音线程
     */
    private class RecordingLoop implements Runnable {
        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    if (Thread.currentThread().isInterrupted() || buffer == null) {
                        break;
                    }
                    final int size = audioRecord.read(buffer, 0, buffer.length);
                    // A negative size is an error code: the recorder can give no more audio, so
                    // the loop ends, and stop() still closes an open segment.
                    if (size < 0) {
                        break;
                    }
                    final long now = System.currentTimeMillis();

                    // A loud buffer opens a segment if none is open, is forwarded, and refreshes
                    // the last-voice time.
                    if (hasVoice(buffer, size)) {
                        if (lastVoiceMillis == Long.MAX_VALUE) {
                            voiceStartMillis = now;
                            callback.onVoiceStart(voiceStartMillis);
                        }

                        callback.onVoiceData(buffer, size);

                        lastVoiceMillis = now;

                        continue;
                    }

                    // Quiet buffers within 2000 ms of the last voice are still forwarded, so short
                    // pauses stay inside the segment. The buffer that closes the segment is
                    // dropped, and quiet buffers with no open segment are discarded.
                    if (lastVoiceMillis != Long.MAX_VALUE) {
                        long quietMillis = now - lastVoiceMillis;
                        if (quietMillis >= 2000) {
                            endVoice(now);
                        } else {
                            callback.onVoiceData(buffer, size);
                        }
                    }
                }
            }
        }

        /**
         * 讲话结束，通知监听器
         *
         * @param now now
         */
        private void endVoice(long now) {
            lastVoiceMillis = Long.MAX_VALUE;
            callback.onVoiceEnd(now);
        }

        /**
         * 检测是否讲话
         *
         * @param buffer buffer
         * @param size   size
         * @return 是否讲话
         */
        private boolean hasVoice(final byte[] buffer, final int size) {
            // Each little-endian sample is measured as |high| * 256 + |low|. Bytes (48, 7) give
            // 1840, which is quiet; bytes (0, 8) give 2048, which is voice. One loud sample marks
            // the whole buffer.
            final float threshold = 2000.0f;
            for (int i = 0; i < size - 1; i += 2) {
                int s = buffer[i + 1];
                if (s < 0) s *= -1;
                s <<= 8;
                s += Math.abs(buffer[i]);
                if (s > threshold) {
                    return true;
                }
            }
            return false;
        }
    }

    public interface VoiceCallback {

        /**
         * Called when the recorder starts hearing voice.
         */
        void onVoiceStart(long millis);

        /**
         * Called when the recorder is hearing voice.
         *
         * @param data The audio data in {@link AudioFormat#ENCODING_PCM_16BIT}.
         * @param size The size of the actual data in {@code data}.
         */
        void onVoiceData(byte[] data, int size);

        /**
         * Called when the recorder stops hearing voice.
         */
        void onVoiceEnd(long millis);
    }
}
