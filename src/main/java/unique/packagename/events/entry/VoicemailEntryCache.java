/*
 * Plays voicemail audio for list rows from a Uri, sending an HTTP Basic Authorization header built
 * from the stored user name and password. performAudioPlayerActions toggles play and pause for a
 * row and switches the shared player to another id when needed; moveToPosition seeks by percent,
 * and getProgress and isCurrentlyPlayingId let rows draw their state. A new source goes through
 * changeMediaPlayerUri, after reset except when no id is loaded, and starting or seeking happens
 * in whichever OnPreparedListener was last registered. Progress, preparation and completion are
 * reported to one listener at a time, which is told onPause when it is replaced.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.events.entry.cache.IEntryCache;

/**
 * One MediaPlayer is shared by all voicemail rows. currentlyPlayingId is the id whose source was
 * last loaded, or -1 before any or after a failed load. pausedPositionsMap keeps position and
 * duration per id so a row can resume where it stopped. After destroy, mediaPlayer is null, so no
 * other method may be called.
 */
public class VoicemailEntryCache implements IEntryCache {

    private static final String TAG = "VoicemailEntryCache";
    /**
     * Delay in milliseconds before the progress task runs.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;

    /**
     * Saved position and duration per event id, written when a row is paused, switched away from
     * or seeked.
     */
    private LongSparseArray<Entry> pausedPositionsMap = new LongSparseArray<>();
    private long currentlyPlayingId = -1;
    /**
     * Created lazily in startAudioProgressTracking; cancelled and set to null in destroy and when
     * a saved id completes.
     */
    private Timer scheduler;
    private IVoicemailProgressListener mProgressListener;
    private MediaPlayer mediaPlayer;

    VoicemailEntryCache() {
        mediaPlayer = new MediaPlayer();
        // The stream type is set before any data source is loaded, since MediaPlayer requires it
        // before preparing.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void destroy() {
        mProgressListener = null;
        if (scheduler != null) {
            scheduler.cancel();
            scheduler.purge();
            scheduler = null;
        }
        if (mediaPlayer != null) {
            // Pause, reset and release free the native player; setting the field to null makes a
            // second destroy skip both blocks.
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void setAudioProgressListener(IVoicemailProgressListener audioProgressListener) {
        if (mProgressListener != null) {
            // The outgoing listener is told the player paused before the new one takes over.
            mProgressListener.onPause(mediaPlayer);
        }
        mProgressListener = audioProgressListener;
    }

    /**
     * Does nothing without a listener. Timer.schedule with only a delay runs the task once, 100 ms
     * later on the Timer's background thread, while onCompleteListener is called immediately on
     * the caller's thread.
     */
    void startAudioProgressTracking() {
        if (mProgressListener != null) {
            if (scheduler == null) {
                scheduler = new Timer();
            }
            scheduler.schedule(new TimerTask() {
                @Override
                public void run() {
                    mProgressListener.onProgressChanged(mediaPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);
            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    /**
     * Playing the same id pauses it and saves its position. Playing another id saves the current
     * one, loads the new one and, once prepared, resumes at its saved position or starts from 0.
     * When nothing plays, no loaded id means load and start, the same id means resume, and another
     * id means load then seek or start. Example: pausing id 5 at 12000 ms and tapping it later
     * resumes from 12000 ms.
     */
    void performAudioPlayerActions(final long id, @NonNull Uri path, @NonNull Context context) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            } else {
                pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        } else {
            if (currentlyPlayingId < 0) {
                // The prepared listener is registered before the source is loaded, so it is in
                // place when preparation finishes.
                startAfterPrepareMediaPlayer();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
            } else if (id == currentlyPlayingId) {
                mediaPlayer.start();
            } else {
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        }

        // Replaced on every call and bound to this call's id. On completion it clears that id's
        // saved entry, stops the timer and drops the listener, but only if an entry was saved.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (pausedPositionsMap.get(id) != null) {
                    pausedPositionsMap.remove(id);
                    if (scheduler != null) {
                        scheduler.cancel();
                        scheduler.purge();
                        scheduler = null;
                    }
                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * percentOfDuration is expected in 0..100. The caller's duration is used for an id other than
     * the loaded one or while the player reports none. Example: 40% of 90000 ms seeks to 36000 ms.
     * duration * percentOfDuration must fit in an int.
     */
    void moveToPosition(final long id, @NonNull Uri path, @NonNull Context context, int percentOfDuration, int duration) {
        int seekPosition;
        if (id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) {
            seekPosition = duration * percentOfDuration / 100;
        } else {
            seekPosition = mediaPlayer.getDuration() * percentOfDuration / 100;
        }
        // An immediate seek happens only on the loaded id; for any other id the target is stored
        // and applied after preparing.
        if (id == currentlyPlayingId) {
            mediaPlayer.seekTo(seekPosition);
        }

        // Playing and same id: saves the target and registers a seek-and-start listener. Playing
        // and another id: saves the current position, stores the target for the new id, reloads,
        // and seeks and starts once prepared. Not playing: the target is stored and applied by a
        // seek-only listener, reloading first for another id, so playback does not start.
        if (mediaPlayer.isPlaying()) {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path, seekPosition, mediaPlayer.getDuration()));
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(path, seekPosition, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        } else {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path, seekPosition, mediaPlayer.getDuration()));
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                pausedPositionsMap.put(id, new Entry(path, seekPosition, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                if (pausedPositionsMap.get(id) != null) {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    boolean isCurrentlyPlayingId(long id) {
        // Always false while currentlyPlayingId is -1, before any load or after a failed one.
        return id == currentlyPlayingId;
    }

    /**
     * Returns a percentage. A saved entry takes precedence over the live player unless this id is
     * playing, and an id that is neither saved nor current gives 0. Example: 15000 of 60000 ms
     * gives 25. A zero duration gives NaN or Infinity, because the division is in float.
     */
    float getProgress(long id) {
        float progress = 0;
        Entry entry = pausedPositionsMap.get(id);
        if (entry != null && !(id == currentlyPlayingId && mediaPlayer.isPlaying())) {
            progress = ((float)entry.position / entry.duration) * 100;
        } else {
            if (id == currentlyPlayingId) {
                progress = ((float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 100;
            }
        }
        return progress;
    }

    private void changeMediaPlayerUri(MediaPlayer mediaPlayer, Context context, long id, Uri path) {
        // The id switches before setDataSource, and a loaded source is prepared at once. On
        // IOException the error is logged, the id is cleared to -1 and nothing is prepared.
        currentlyPlayingId = id;
        try {
            // This overload of setDataSource sends the given headers with the request for http or
            // https URIs.
            mediaPlayer.setDataSource(context, path, buildHttpRequestHeaders());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, e);
            currentlyPlayingId = -1;
        }
    }

    private Map<String, String> buildHttpRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        Settings settings = VippieApplication.getSettings();
        // Formats "user:password", takes getBytes in the platform default charset and encodes with
        // NO_WRAP so no newline ends up in the header value.
        String basicAuthorization = "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", basicAuthorization);
        return headers;
    }

    private void startAfterPrepareMediaPlayer() {
        // Each of these three helpers replaces the player's single OnPreparedListener, so only the
        // one registered last before preparation completes runs; this one starts from the current
        // position.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                mProgressListener.onPrepared(mediaPlayer);
            }
        });
    }

    private void seekToAndStartAfterPrepareMediaPlayer(final int progress) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Seeks to the saved position in milliseconds before starting.
                mediaPlayer.seekTo(progress);
                mediaPlayer.start();
                mProgressListener.onPrepared(mediaPlayer);
            }
        });
    }

    private void seekToAfterPrepareMediaPlayer(final int progress) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Only seeks, leaving the player prepared but not started.
                mediaPlayer.seekTo(progress);
                mProgressListener.onPrepared(mediaPlayer);
            }
        });
    }

    /**
     * Saved state of one id: its source Uri, and position and duration in milliseconds as
     * MediaPlayer reports them.
     */
    public class Entry {
        Uri path;
        int position;
        int duration;

        Entry(Uri path, int position, int duration) {
            this.path = path;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * Callbacks for the row currently bound to playback; each receives the shared player to read
     * its position, duration and state.
     */
    interface IVoicemailProgressListener {
        void onProgressChanged(MediaPlayer mediaPlayer);
        void onCompleteListener(MediaPlayer mediaPlayer);
        void onPause(MediaPlayer mediaPlayer);
        void onPrepared(MediaPlayer mediaPlayer);
    }
}
