// Stand-in for ijkplayer's IMediaPlayer: the listener interfaces AudioPlayer sets and getDataSource.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    String getDataSource();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
