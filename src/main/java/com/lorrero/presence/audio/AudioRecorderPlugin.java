/*
 * A Flutter method-channel handler that records microphone speech as AMR segments. startRecorder
 * creates a VoiceRecorder on the background thread. Its callbacks write raw PCM for each stretch
 * of speech into a file, and when a stretch ends, any stretch longer than one second is converted
 * from PCM to WAV to AMR, and its AMR path is added to a list. stopRecorder stops the recorder on
 * the background thread, which closes any open stretch, takes and clears the list, and replies on
 * the main thread with the paths joined by "@*". The stream, the paths and the list are shared
 * between the recording thread and the background thread.
 */
package com.lorrero.presence.audio;

import android.media.AudioFormat;
import android.os.Looper;

import com.lorrero.presence.e.AmrEncoder;
import com.lorrero.presence.e.DirUtil;
import com.lorrero.presence.e.FileUtils;
import com.lorrero.presence.e.Logger;
import com.lorrero.presence.e.MainThreadHandler;
import com.lorrero.presence.e.PcmToWavConverter;
import com.lorrero.presence.d.BackgroundThread;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorderPlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = "f";

    /**
     * Each call builds a new handler with its own segment list and attaches it to a channel of the
     * same name.
     */
    public static void register(PluginRegistry registry) {
        final PluginRegistry.Registrar registrar = registry.registrarFor("com.lorrero.presence.plugins/audioRecorder");
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.lorrero.presence.plugins/audioRecorder");
        channel.setMethodCallHandler(new AudioRecorderPlugin());
    }

    private AudioRecorderPlugin() { }

    /**
     * These run on the VoiceRecorder's recording thread. onVoiceEnd also runs on whichever thread
     * calls VoiceRecorder.stop while speech is open.
     */
    VoiceRecorder.VoiceCallback voiceCallback = new VoiceRecorder.VoiceCallback() {

        @Override
        public void onVoiceStart(long millis) {
            voiceStart = millis;
            byteCount = 0;
            // Each stretch of speech gets its own PCM file, replacing the path of the previous
            // one.
            createPcmFile();

            Logger.warn(TAG, "onVoiceStart, startMillis: " + millis + ", isMainThread: " + isOnMainThread());
        }

        @Override
        public void onVoiceData(byte[] data, int size) {
            byteCount += size;

            writePcm(pcmStream, data);
        }

        @Override
        public void onVoiceEnd(long millis) {
            voiceEnd = millis;
            closePcmFile();

            long voiceLen = voiceEnd - voiceStart;

            // VoiceRecorder ends a stretch only after 2000 ms of quiet, so such stretches always
            // pass this check; only a stretch cut short by stop can fall under it. For example,
            // start 10000 and end 10800 give 800 ms, so only the PCM file is deleted.
            if (voiceLen > 1000) {
                convertSegment(voiceStart, voiceEnd);
                // The temporaries are removed after conversion whatever its result; only the AMR
                // file, if any, remains.
                FileUtils.deleteFile(pcmPath);
                FileUtils.deleteFile(wavPath);
            } else {
                FileUtils.deleteFile(pcmPath);
            }

            Logger.warn(TAG, "onVoiceEnd, endMills: " + millis + ", duration: " + (voiceEnd - voiceStart) / 1000 + "s, isMainThread: " + isOnMainThread());
        }
    };

    /**
     * Non-null between a start and the next stop; isRecording reports exactly this.
     */
    private VoiceRecorder recorder;

    private long voiceStart;
    private long voiceEnd;

    private long byteCount;
    private FileOutputStream pcmStream;

    private String amrDir;
    private String pcmPath;
    private String wavPath;
    private String amrPath;

    /**
     * AMR paths in encoding order, emptied by each stopRecorder call.
     */
    private List<String> segments = new ArrayList<>();

    private void postStartRecorder() {
        BackgroundThread.post(this::runStartRecorder);
    }

    private void runStartRecorder() {
        startRecorder();
    }

    private void startRecorder() {
        // Starting again first ends any current recording, and with it any open stretch.
        stopRecorder();
        try {
            recorder = new VoiceRecorder(voiceCallback);
            recorder.start();
            Logger.warn(TAG, "# start recorder # isMainThread: " + isOnMainThread());
        } catch (Exception e) {
            // A failure is only logged; the channel has already answered success.
            Logger.error(TAG, "start recorder failed", e);
        }
    }

    private void stopRecorder() {
        if (recorder != null) {
            try {
                // stop() runs onVoiceEnd for an open stretch while this field is still set. That
                // order lets convertPcmToWav read the sample rate for the last stretch before the
                // field is nulled.
                recorder.stop();
                recorder = null;
                Logger.warn(TAG, "# stop recorder # isMainThread: " + isOnMainThread());
            } catch (Exception e) {
                Logger.error(TAG, "stop recorder failed", e);
            }
        }
    }

    private boolean isRecording() {
        return recorder != null;
    }

    /**
     * 创建 PCM 文件流
     */
    private void createPcmFile() {
        String pcmDir = DirUtil.getDir("pcm");
        closePcmFile();
        try {
            // Named by the current time in milliseconds and opened in append mode. If opening
            // fails, pcmStream stays null and writePcm drops this stretch's data.
            pcmPath = pcmDir + File.separator + System.currentTimeMillis() + ".pcm";
            pcmStream = new FileOutputStream(pcmPath, true);
            Logger.warn(TAG, "create file output stream done, file path: " + pcmPath);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 关闭文件流
     */
    private void closePcmFile() {
        if (pcmStream != null) {
            try {
                pcmStream.flush();
                pcmStream.close();
                // The field is nulled only when flush and close succeed.
                pcmStream = null;
                Logger.warn(TAG, "closed file output stream, isMainThread: " + isOnMainThread());
            } catch (IOException ignored) { }
        }
    }

    /**
     * 录音数据写入文件
     *
     * @param fileOutputStream fileOutputStream
     * @param bytes data
     */
    private void writePcm(FileOutputStream fileOutputStream, byte[] bytes) {
        // Null when createPcmFile could not open the file.
        if (fileOutputStream == null) {
            Logger.warn(TAG, "write pcm interrupt due to fileOutputStream == null");
            return;
        }
        try {
            fileOutputStream.write(bytes);
        } catch (IOException e) {
            Logger.error(TAG, "write pcm failed", e);
        } catch (Exception e) {
            Logger.error(TAG, "write pcm failed", e);
        }
    }

    private boolean isOnMainThread() {
        // Used only in log messages.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private void convertSegment(long millis, long endMillis) {
        long startTimeMillis = System.currentTimeMillis();

        // WAV first, because encodeAmr reads the file at wavPath.
        convertPcmToWav();

        encodeAmr(millis, endMillis);

        long stopTimeMillis = System.currentTimeMillis();

        Logger.warn(TAG, "convert cost time: " + (stopTimeMillis - startTimeMillis) + " ms, isMainThread: " + isOnMainThread());
    }

    private void stopRecordingAsync(MethodChannel.Result result) {
        BackgroundThread.post(() -> finishStopRecording(result));
    }

    private void finishStopRecording(MethodChannel.Result result) {
        stopRecorder();

        List<String> tmpSegments = new ArrayList<>();
        // Copying and clearing hands the current list to this reply, so the next recording starts
        // with an empty one.
        tmpSegments.addAll(segments);
        segments.clear();

        String mergeResult = joinPaths(tmpSegments);

        // The reply is posted to the main thread, where Flutter expects MethodChannel results to
        // be delivered.
        MainThreadHandler.getMainHandler().post(() -> replyResult(result, mergeResult));
    }

    private static void replyResult(MethodChannel.Result result, String mergeResult) {
        result.success(mergeResult);
    }

    /**
     * ["a.amr","b.amr","c.amr"] gives "a.amr@*b.amr@*c.amr"; one path gives that path alone, and
     * an empty list gives "".
     */
    private String joinPaths(List<String> paths) {
        StringBuilder builder = new StringBuilder();
        for (int position = 0, size = paths.size(); position < size; position++) {
            builder.append(paths.get(position));
            if (position < size - 1) {
                builder.append("@*");
            }
        }
        return builder.toString();
    }

    /**
     * PCM 转 WAV
     *
     * @return success
     */
    private boolean convertPcmToWav() {
        // The sample rate comes from the live recorder, so no conversion is possible without one.
        if (recorder == null) {
            return false;
        }
        String wavDir = DirUtil.getDir("wav");
        wavPath = wavDir + File.separator + System.currentTimeMillis() + ".wav";
        // Mono 16-bit PCM matches the format VoiceRecorder records in.
        return PcmToWavConverter.convert(
                recorder.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcmPath, wavPath);
    }

    /**
     * WAV 转 AMR
     *
     * @return success
     */
    private boolean encodeAmr(long start, long end) {
        amrDir = DirUtil.getDir("amr");
        // Each part is truncated separately: start 12345 and end 15678 give "12+15+3", but start
        // 12900 and end 14100 give "12+14+1".
        String segName = start / 1000 + "+" + end / 1000 + "+" + (end - start) / 1000;
        amrPath = amrDir + File.separator + segName + ".amr";
        boolean result = AmrEncoder.encode(wavPath, amrPath);
        // Only a successful encode is added to the returned paths.
        if (result) {
            segments.add(amrPath);
        }
        return result;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // startRecorder answers at once while the recorder starts on the background thread;
        // stopRecorder answers later from that thread with the joined paths.
        switch (call.method) {
            case "startRecorder": {
                postStartRecorder();
                result.success(null);
                break;
            }
            case "stopRecorder": {
                stopRecordingAsync(result);
                break;
            }
            case "isRecording": {
                result.success(isRecording());
                break;
            }
            default: {
                // Any other method name is reported as not implemented.
                result.notImplemented();
                break;
            }
        }
    }
}
