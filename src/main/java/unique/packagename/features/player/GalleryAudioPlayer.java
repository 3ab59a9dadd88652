/*
 * Plays audio for a gallery screen through one MediaPlayer on the music stream. setDataSource
 * prepares asynchronously and starts playback once prepared, and startNextAudio resets the player
 * first so a new source can be set. Progress tracking schedules a single timer task that hands the
 * player to the listener, so the listener's owner must call tracking again to keep updates coming.
 * release cancels the timer and frees the player, which can't be used afterwards.
 */
package unique.packagename.features.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Audio player for the gallery.
 */
class GalleryAudioPlayer {

    private static final String TAG = "GalleryAudioPlayer";
    /**
     * Delay in milliseconds before the single progress callback fires.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;

    private MediaPlayer mPlayer;
    private IAudioProgressListener mProgressListener;
    private Timer timer;

    GalleryAudioPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    void setAudioProgressListener(IAudioProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Does nothing without a listener. Each call schedules one callback 100 ms later rather than a
     * repeating one, and at once passes the player to onCompleteListener so completion handling
     * can be attached.
     */
    void startAudioProgressTrackingAndSetOnCompleteListener() {
        if (mProgressListener != null) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the UI thread.
                    mProgressListener.onProgressChanged(mPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);
            mProgressListener.onCompleteListener(mPlayer);
        }
    }

    void setDataSource(String dataPath) {
        try {
            mPlayer.setDataSource(dataPath);
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                }
            });
        } catch (IOException e) {
            // A failed source is only logged, so playback never starts.
            Log.e(TAG, "", e);
        }
    }

    public void pause() {
        mPlayer.pause();
    }

    public void start(int progress) {
        // progress is a percent of the duration; for example, 25 on a 200000 ms track seeks to
        // 50000 ms.
        int position = progress * mPlayer.getDuration() / 100;
        mPlayer.seekTo(position);
        mPlayer.start();
    }

    void startNextAudio(String dataPath) {
        mPlayer.pause();
        // Returns the player to the idle state, which MediaPlayer requires before a new data
        // source can be set.
        mPlayer.reset();
        setDataSource(dataPath);
    }

    public void finish() {
        mPlayer.pause();
    }

    void release() {
        // Cancelling stops pending progress callbacks before the player is released.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mPlayer.release();
    }

    interface IAudioProgressListener {
        void onProgressChanged(MediaPlayer mediaPlayer);
        void onCompleteListener(MediaPlayer mediaPlayer);
    }
}
