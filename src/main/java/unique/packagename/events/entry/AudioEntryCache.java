/*
 * Owns the one MediaPlayer used by the audio rows of a list, together with saved positions per
 * event id, the id now loaded, and the id waiting for a download. Rows call
 * performAudioPlayerActions to toggle or switch clips and moveToPosition to seek. Both methods
 * reload the player through setDataSource when the id changes, and set an OnPreparedListener that
 * seeks and/or starts once asynchronous preparation ends. Progress reporting is one-shot:
 * startAudioProgressTracking schedules a single TimerTask, and the listener re-arms it. destroy
 * cancels the timer and releases the player, leaving the player reference null.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;

class AudioEntryCache implements IEntryCache {
    private static final String TAG = "AudioEntryCache";
    /**
     * Created on first use. It is cancelled and set to null by destroy, or when a clip with a
     * saved entry completes.
     */
    private Timer timer;
    /**
     * Delay in milliseconds before each single progress tick.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
    /**
     * Positions saved by event id, so switching back to a clip resumes where it left off.
     */
    private LongSparseArray<Entry> pausedPositionsMap;
    private IAudioProgressListener mProgressListener;
    private MediaPlayer mediaPlayer;
    /**
     * -1 means nothing is loaded. setDataSource sets this, and resets it to -1 when loading fails.
     */
    private long currentlyPlayingId = -1;
    /**
     * -1 means no event is waiting for its download.
     */
    private long playAfterProcessingFinishedId = -1;

    AudioEntryCache() {
        pausedPositionsMap = new LongSparseArray<>();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * The listener is cleared and scheduled ticks are discarded before the player is released.
     */
    @Override
    public void destroy() {
        mProgressListener = null;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The old listener's onPause sees the player's current state, so its row's icon matches
     * playback before the new row takes over.
     */
    void setAudioProgressListener(IAudioProgressListener mProgressListener) {
        if (this.mProgressListener != null) {
            this.mProgressListener.onPause(mediaPlayer);
        }
        this.mProgressListener = mProgressListener;
    }

    /**
     * Does nothing without a listener. Each call schedules one tick and reinstalls the listener's
     * completion handler.
     */
    void startAudioProgressTracking() {
        if (mProgressListener != null) {
            if (timer == null) {
                timer = new Timer();
            }

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mProgressListener.onProgressChanged(mediaPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);

            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    /**
     * Four cases. If playing the same id, the clip pauses and its position is saved. If playing
     * another id, the old clip's position is saved, and the new clip loads and resumes from its
     * saved spot or from the start. If idle with nothing loaded, the clip starts fresh. If idle
     * with the same id, playback resumes; with another id, the new clip loads and resumes.
     */
    void performAudioPlayerActions(final long id, @NonNull Uri uri, @NonNull Context context, final AudioAttachmentEventEntry.ViewHolder viewHolder) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            } else {
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                mediaPlayer.reset();
                setDataSource(context, id, uri);

                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
                } else {
                    startAfterPrepareMediaPlayer(viewHolder);
                }
            }
            // When the clip is switched, the prepared listener later changes this icon to stop
            // once the new clip starts.
            viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        } else {
            // A negative id means nothing is loaded, so the player needs no reset before
            // setDataSource.
            if (currentlyPlayingId < 0) {
                // The prepared listener is set before setDataSource calls prepareAsync, so it is
                // in place when preparation finishes.
                startAfterPrepareMediaPlayer(viewHolder);
                setDataSource(context, id, uri);
            } else {
                if (id == currentlyPlayingId) {
                    mediaPlayer.start();
                    viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
                } else {
                    mediaPlayer.reset();
                    setDataSource(context, id, uri);

                    if (pausedPositionsMap.get(id) != null) {
                        seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
                    } else {
                        startAfterPrepareMediaPlayer(viewHolder);
                    }
                }
            }
        }
        // When a clip with a saved entry completes, the entry is dropped so the next play starts
        // at 0, and progress ticking stops.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (pausedPositionsMap.get(id) != null) {
                    pausedPositionsMap.remove(id);

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * Converts a 0–100 percent to milliseconds. Example: 25 of 80000 gives 20000. The player's
     * duration wins when positive and this id is the loaded one. The product must fit in an int,
     * which holds for clips under about 21474836 ms.
     */
    void moveToPosition(final long id, @NonNull Uri uri, @NonNull Context context, int progressPercent, int duration, final AudioAttachmentEventEntry.ViewHolder viewHolder) {
        int currentPosition;
        if (id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) {
            currentPosition = duration * progressPercent / 100;
        } else {
            currentPosition = mediaPlayer.getDuration() * progressPercent / 100;
        }

        // Only a loaded clip can be sought at once. For any other id, the target is stored and
        // applied after the reload prepares.
        if (id == currentlyPlayingId) {
            mediaPlayer.seekTo(currentPosition);
        }
        if (mediaPlayer.isPlaying()) {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, currentPosition, mediaPlayer.getDuration()));
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
            } else {
                // While another clip plays, its position is saved, then the target clip loads and
                // starts at the chosen spot.
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(uri, currentPosition, duration));
                mediaPlayer.reset();
                setDataSource(context, id, uri);
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
                } else {
                    startAfterPrepareMediaPlayer(viewHolder);
                }
            }
        } else {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, currentPosition, mediaPlayer.getDuration()));
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                // While idle, the target clip loads and is placed at the spot without starting.
                pausedPositionsMap.put(id, new Entry(uri, currentPosition, duration));
                mediaPlayer.reset();
                setDataSource(context, id, uri);

                if (pausedPositionsMap.get(id) != null) {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    boolean isCurrentlyPlayingId(long id) {
        return id == currentlyPlayingId;
    }

    /**
     * Returns a percent. Example: 15000 of 60000 gives 25. A saved entry takes precedence over the
     * live player unless this id is playing. Any other id that is not loaded gives 0.
     */
    float getProgress(long id) {
        float progress = 0;

        Entry entry = pausedPositionsMap.get(id);
        if (entry != null && !(id == currentlyPlayingId && mediaPlayer.isPlaying())) {
            progress = ((float) entry.position / (float) entry.duration) * 100;
        } else {
            if (id == currentlyPlayingId) {
                progress = ((float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration()) * 100;
            }
        }

        return progress;
    }

    /**
     * The id is recorded before loading, and a loaded source is prepared at once. When
     * setDataSource throws, the error is logged, the id is cleared to -1 and nothing is prepared.
     */
    private void setDataSource(Context context, long id, Uri uri) {
        currentlyPlayingId = id;
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, e);
            currentlyPlayingId = -1;
        }
    }

    /**
     * Each of these helpers replaces any earlier OnPreparedListener, so the last one set before
     * preparation finishes decides what happens.
     */
    private void startAfterPrepareMediaPlayer(final AudioAttachmentEventEntry.ViewHolder viewHolder) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
            }
        });
    }

    private void seekToAndStartAfterPrepareMediaPlayer(final int position, final AudioAttachmentEventEntry.ViewHolder viewHolder) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(position);
                mediaPlayer.start();
                viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
            }
        });
    }

    /**
     * Seeks without starting, which leaves the player paused at the chosen spot.
     */
    private void seekToAfterPrepareMediaPlayer(final int position) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(position);
            }
        });
    }

    MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    /**
     * onProgressChanged is called from the timer thread. onPause is called when a listener is
     * replaced. onCompleteListener is called each time tracking starts.
     */
    interface IAudioProgressListener {
        void onProgressChanged(MediaPlayer mediaPlayer);

        void onPause(MediaPlayer mediaPlayer);

        void onCompleteListener(MediaPlayer player);
    }

    /**
     * position and duration are in milliseconds; getProgress turns them into a percent.
     */
    private class Entry {
        Uri path;
        int position;
        int duration;

        Entry(Uri path, int position, int duration){
            this.path = path;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * Only one id is remembered, so a later call replaces an earlier one.
     */
    public void playAfterProcessingFinished(long id) {
        playAfterProcessingFinishedId = id;
    }

    public long getPlayAfterProcessingFinishedId(){
        return playAfterProcessingFinishedId;
    }

    public void removePlayAfterProcessingFinishedId() {
        playAfterProcessingFinishedId = -1;
    }

}
