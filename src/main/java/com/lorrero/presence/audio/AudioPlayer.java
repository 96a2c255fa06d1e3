/*
 * A process-wide singleton that plays audio through one of two players: an Android MediaPlayer for
 * local AMR files, or an IjkMediaPlayer for URLs and bundled assets. playAmr and createIjkPlayer
 * each release both players before building a new one, so at most one player is held at a time.
 * Every outcome goes back through a ResultReceiver as an integer code plus a Bundle. Call replies
 * usually echo the caller's key under "method_result_key", while player events such as prepared,
 * buffering, error and completion use the same receiver without a key. Release clears the player
 * and its receiver, so nearly every other method does nothing until a player has been created
 * again.
 */
package com.lorrero.presence.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.lorrero.ijk_plugin.AssetMediaDataSource;
import com.lorrero.presence.PresenceApplication;
import com.lorrero.presence.e.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioPlayer {

    private static final String TAG = "c";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization runs only once.
     */
    private static class InstanceHolder {
        private static AudioPlayer instance = new AudioPlayer();
    }

    public static AudioPlayer getInstance() {
        return InstanceHolder.instance;
    }

    private AudioPlayer() {
    }

    // MediaPlayer
    private MediaPlayer amrPlayer;
    /**
     * Set only by the prepared listener and cleared on release; reportProgress uses it to decide
     * whether the AMR player may be queried.
     */
    private boolean amrPrepared;
    /**
     * Supplied by playAmr and dropped by releaseAmr; AMR calls return early while it is null.
     */
    private ResultReceiver amrReceiver;

    // Ijk player
    private IjkMediaPlayer ijkPlayer;
    /**
     * Cleared on release; reportProgress and the buffering listener stay silent until the prepared
     * listener sets it.
     */
    private boolean ijkPrepared;
    /**
     * Receives both call replies and asynchronous player events, and is nulled by releaseIjk.
     */
    private ResultReceiver eventReceiver;
    /**
     * Read by the completion listener to choose between pausing (not music) and leaving the player
     * as it is (music).
     */
    private boolean isMusic;

    public void playAmr(final String path, ResultReceiver receiver, String resultKey) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // Both players are torn down without notification, so starting AMR playback also silences
        // any Ijk stream.
        releaseAmr(false, resultKey);
        releaseIjk(false, null);

        amrReceiver = receiver;

        amrPlayer = new MediaPlayer();
        amrPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        amrPlayer.setVolume(1, 1);

        // This only records readiness; it sends no code to the receiver.
        amrPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                amrPrepared = true;
            }
        });

        // Completion sends code 21 with event "amrCompletion" and no result key, because it is not
        // the reply to any call.
        amrPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (amrReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("event", "amrCompletion");
                    amrReceiver.send(21, bundle);
                }
            }
        });

        FileInputStream fileInputStream = null;

        try {
            Logger.warn(TAG, "start to ijkPlay amr file");
            // The descriptor is closed in finally once prepare and start have run;
            // setDataSource(FileDescriptor) leaves closing it to the caller.
            fileInputStream = new FileInputStream(new File(path));
            amrPlayer.setDataSource(fileInputStream.getFD());
            amrPlayer.prepare();
            amrPlayer.start();
            Logger.warn(TAG, "started, path: " + path);
        } catch (Exception e) {
            Logger.error(TAG, "ijkPlay failed", e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                // ignored.
            }
        }

        // Code 20 is sent whether or not playback began, so it answers the call rather than
        // confirming sound.
        if (amrReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);
            amrReceiver.send(20, bundle);
        }
    }

    public void resumeAmr(String resultKey) {
        if (amrPlayer == null || amrReceiver == null) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);
            // The reply goes out before start, so the caller gets code 22 even when start then
            // throws and is only logged.
            amrReceiver.send(22, bundle);
            amrPlayer.start();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "start amr failed", e);
        }
    }

    public void pauseAmr(String resultKey) {
        if (amrPlayer == null || amrReceiver == null) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);
            // As with resume, code 23 is sent before pause, so a failing pause is not reported to
            // the caller.
            amrReceiver.send(23, bundle);
            amrPlayer.pause();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ijkPause amr playing failed", e);
        }
    }

    public void reportAmrState(String resultKey) {

        if (amrPlayer == null || amrReceiver == null) {
            return;
        }

        boolean isPlaying = amrPlayer.isPlaying();
        Bundle bundle = new Bundle();
        // The reply carries the playing flag under "isplay" with code 24.
        bundle.putBoolean("isplay", isPlaying);
        bundle.putString("method_result_key", resultKey);
        amrReceiver.send(24, bundle);
    }

    /**
     * Acts only when a player is held. Code 25 is sent only if needNotify is set and a receiver is
     * held. Afterwards every AMR call is a no-op until playAmr runs again.
     */
    public void releaseAmr(boolean needNotify, String resultKey) {
        if (amrPlayer != null) {
            // Clearing the flag first makes reportProgress skip the AMR branch from here on.
            amrPrepared = false;
            try {
                amrPlayer.stop();
            } catch (IllegalStateException e) {
                // A player that never prepared, e.g. for a missing file, cannot stop; it is still
                // released.
                Logger.error(TAG, "stop amr failed", e);
            }
            amrPlayer.release();
            if (needNotify && amrReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                amrReceiver.send(25, bundle);
            }
            // With the receiver and player gone, the guard checks in the other AMR methods turn
            // them into no-ops.
            amrReceiver = null;
            amrPlayer = null;
        }
    }

    public void createIjkPlayer(String url, boolean isMusic, ResultReceiver receiver, String resultKey) {

        // The key is passed on, but with needNotify false neither release sends a code.
        releaseIjk(false, resultKey);
        releaseAmr(false, resultKey);

        Logger.warn(TAG, "create ijk player, url: " + url);

        // Stored on the instance because the completion listener reads it later, after this call
        // has returned.
        this.isMusic = isMusic;

        eventReceiver = receiver;

        ijkPlayer = new IjkMediaPlayer();

        // Every option is set on the fresh player before the data source and prepareAsync.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "videotoolbox", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp");

        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_media_types", "video");

        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 1024);

        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1);  // 无限读
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);  // 关闭播放器缓冲
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 60L);

        Logger.warn(TAG, "setup ijk player, url: " + url);

        try {
            if (url != null && url.startsWith("assets:///")) {
                AssetFileDescriptor afd = PresenceApplication.getInstance().getAssets().openFd(url.replaceFirst("assets:///", ""));
                AssetMediaDataSource assetMediaDataSource = new AssetMediaDataSource(afd);
                ijkPlayer.setDataSource(assetMediaDataSource);
            } else {
                ijkPlayer.setDataSource(url);
            }

            // Listeners are attached before prepareAsync, so the prepared callback cannot be
            // missed. The null check on ijkPlayer covers a release that happens before preparation
            // finishes. Code 3 carries the duration, width and height.
            ijkPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    Logger.warn(TAG, "mediaPlayer onPrepared, url: " + mp.getDataSource());
                    ijkPrepared = true;
                    if (eventReceiver != null && ijkPlayer != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("event", "initialized");
                        bundle.putLong("duration", ijkPlayer.getDuration());
                        bundle.putInt("width", ijkPlayer.getVideoWidth());
                        bundle.putInt("height", ijkPlayer.getVideoHeight());
                        eventReceiver.send(3, bundle);
                    }
                }
            });

            // Buffering sends code 4 with an empty bundle, and only after preparation. The
            // percentage i is not forwarded.
            ijkPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
                    if (eventReceiver != null) {
                        if (ijkPrepared) {
                            eventReceiver.send(4, new Bundle());
                        }
                    }
                }
            });

            // The player is paused and code 5 carries the error code as a string along with a
            // readable message. Returning true marks the error as handled, so the player does not
            // go on to report completion as well.
            ijkPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    Logger.error(TAG, "mediaPlayer onError: " + what + ", url: " + iMediaPlayer.getDataSource());

                    if (ijkPlayer != null && eventReceiver != null) {
                        ijkPlayer.pause();

                        Bundle bundle = new Bundle();
                        bundle.putString("what", what + "");
                        bundle.putString("url", "url: [" + iMediaPlayer.getDataSource() + "], error code: " + what);
                        eventReceiver.send(5, bundle);
                    }

                    return true;
                }
            });

            ijkPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Logger.warn(TAG, "mediaPlayer onCompletion, url: " + iMediaPlayer.getDataSource());
                    // Non-music playback stops at its end. Music is left alone, and code 6 tells
                    // the receiver which case applied.
                    if (!AudioPlayer.this.isMusic) {
                        ijkPlayer.pause();
                    }
                    if (ijkPlayer != null && eventReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("event", "completion");
                        bundle.putBoolean("isMusic", AudioPlayer.this.isMusic);
                        eventReceiver.send(6, bundle);
                    }
                }
            });

            if (ijkPlayer instanceof IjkMediaPlayer) {
                ijkPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {
                    @Override
                    public boolean onNativeInvoke(int what, Bundle args) {
                        return false;
                    }
                });
            }

            ijkPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            ijkPlayer.setScreenOnWhilePlaying(true);

            // Code 1 is sent before prepareAsync, so the caller hears back before the media is
            // ready; readiness arrives later as code 3.
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                receiver.send(1, bundle);
            }

            // prepareAsync returns at once; preparation outcome comes through the listeners
            // registered above.
            ijkPlayer.prepareAsync();
        } catch (IOException e) {
            // Failures are only logged. If one comes before the code-1 reply, the caller gets no
            // reply, and the new player and receiver stay held.
            Logger.error(TAG, e);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void setLooping(boolean looping, String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);

            // Code 8 is sent after looping is applied.
            ijkPlayer.setLooping(looping);
            eventReceiver.send(8, bundle);
        }
    }

    public void setVolume(double volume, String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            // Clamps into 0..1, then narrows to float: 1.5 becomes 1.0, -0.2 becomes 0.0 and 0.4
            // stays 0.4. The same value is used for both channels.
            float bracketedValue = (float) Math.max(0.0, Math.min(1.0, volume));
            ijkPlayer.setVolume(bracketedValue, bracketedValue);
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);
            eventReceiver.send(9, bundle);
        }
    }

    public void startIjk(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // Unlike the AMR calls, code 10 is sent only after start returns; an
                // IllegalStateException skips the reply.
                ijkPlayer.start();
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(10, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void stopIjk(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // Code 11 follows a successful stop.
                ijkPlayer.stop();
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(11, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void pauseIjk(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // Code 12 follows a successful pause.
                ijkPlayer.pause();
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(12, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void seekIjk(long position, String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // Code 13 is sent as soon as seekTo returns.
                ijkPlayer.seekTo(position);
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(13, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void getIjkPosition(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // The position is sent under "position" with code 14.
                long position = ijkPlayer.getCurrentPosition();
                Bundle bundle = new Bundle();
                bundle.putLong("position", position);
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(14, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Returns the playing flag and also sends it as code 15. The result is false when no player or
     * receiver is held, or when the query throws.
     */
    public boolean isIjkPlaying(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                boolean playing = ijkPlayer.isPlaying();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ijkIsplay", playing);
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(15, bundle);

                return playing;
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
        return false;
    }

    public void resetIjk(String resultKey) {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                // Code 17 follows a successful reset; the player object and receiver are kept.
                ijkPlayer.reset();
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(17, bundle);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void releaseIjk(boolean needNotify, String resultKey) {
        if (ijkPlayer != null) {
            Logger.warn(TAG, "release ijk player");
            ijkPrepared = false;
            // Code 16 is sent before stopping and before the receiver is nulled below, since that
            // is the last moment it can be reached.
            if (needNotify && eventReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(16, bundle);
            }
            ijkPlayer.stop();
            ijkPlayer.release();
            // Nulling both fields ends all event delivery and makes the Ijk methods no-ops.
            ijkPlayer = null;
            eventReceiver = null;
        }
    }

    public void notifyIjkStarted() {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                ijkPlayer.start();
                // Codes 28 and 27 carry a null bundle, so these replies have no result key.
                eventReceiver.send(28, null);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void notifyIjkPaused() {
        if (ijkPlayer != null && eventReceiver != null) {
            try {
                ijkPlayer.pause();
                eventReceiver.send(27, null);
            } catch (IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void notifyPrevious() {
        // Codes 29 and 30 need only a receiver, not a player.
        if (eventReceiver != null) {
            eventReceiver.send(29, null);
        }
    }

    public void notifyNext() {
        if (eventReceiver != null) {
            eventReceiver.send(30, null);
        }
    }

    public void notifyNotificationRemoved(String resultKey) {
        if (eventReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("method_result_key", resultKey);
            // Code 18 echoes the key.
            eventReceiver.send(18, bundle);
        }
    }

    public void reportProgress(String resultKey) {
        // The Ijk player is checked first; the AMR player reports only when Ijk is unprepared.
        // Both paths use code 31, and the "amr" flag tells them apart. When neither player is
        // prepared, nothing is sent.
        if (ijkPrepared) {
            if (ijkPlayer != null && eventReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("amr", false);
                bundle.putLong("duration", ijkPlayer.getDuration());
                bundle.putLong("position", ijkPlayer.getCurrentPosition());
                bundle.putString("method_result_key", resultKey);
                eventReceiver.send(31, bundle);
            }
        } else if (amrPrepared) {
            if (amrPlayer != null && amrReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("amr", true);
                bundle.putLong("duration", amrPlayer.getDuration());
                bundle.putLong("position", amrPlayer.getCurrentPosition());
                bundle.putString("method_result_key", resultKey);
                amrReceiver.send(31, bundle);
            }
        }
    }
}
