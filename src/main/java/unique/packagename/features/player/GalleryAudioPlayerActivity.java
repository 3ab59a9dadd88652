/*
 * Shows a player for the audio attachments of one conversation number and lets the user step
 * through them. onCreate reads the number and the starting attachment from the intent, builds a
 * GalleryAudioPlayer, wires the controls, starts playing the starting file and starts a loader.
 * The loaded cursor becomes the playlist: its row position drives previous/next and the "n of m"
 * status text. Progress callbacks arrive on the player's timer thread, are posted to the UI
 * thread, and re-arm themselves while audio plays. The play and pause buttons are shown one at a
 * time to reflect the playing state.
 */
package unique.packagename.features.player;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

public class GalleryAudioPlayerActivity extends VippieActionBarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_DATA = "data";
    /**
     * Both selections match rows for the given number with subtype 4; onCreateLoader pairs them
     * with different content URIs.
     */
    private static final String SELECTIONS_GRUOP_CHAT = "number=? AND subtype in (4)";
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (4)";
    /**
     * Used with S_IN_M to turn milliseconds into an m:ss label.
     */
    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;

    private String mNumber;
    private TextView positionView;

    /**
     * Playlist cursor from the loader, null until the first load finishes; the previous/next
     * handlers move it.
     */
    private Cursor mCursorOnCurrentlyPlayedData = null;
    private SeekBar progressBar;
    private Button playButton;
    private Button pauseButton;
    private TextView mCurrentTime;
    private TextView mLeftTime;
    private GalleryAudioPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        String path = null;
        AudioAttachmentEventData data = getIntent().
                        getParcelableExtra(EXTRA_DATA);
        if (data != null) {
            path = data.getOrigPath();
        }
        setContentView(R.layout.audio_player);
        positionView = (TextView) findViewById(R.id.viewer_status_text);
        progressBar = (SeekBar) findViewById(R.id.progress);
        playButton = (Button) findViewById(R.id.button_play);
        pauseButton = (Button) findViewById(R.id.button_pause);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mLeftTime = (TextView) findViewById(R.id.left_time);
        mPlayer = new GalleryAudioPlayer();
        setViewsListeners();
        // Starts the intent's file playing before any cursor has loaded.
        setAudioProgressListener(path);
        // The attachment type serves as the loader id, which onCreateLoader maps to a content URI.
        getSupportLoaderManager().initLoader(
                data.getType(), null,
                this);
    }

    private void setViewsListeners() {
        ImageView next = (ImageView) findViewById(R.id.next);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        // The previous/next views are looked up and null-checked; when either is absent, only
        // play, pause and seeking get listeners.
        if (next != null && prev != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Past the last row the cursor wraps to the first; the file at the new row is
                    // loaded either way.
                    if (mCursorOnCurrentlyPlayedData.moveToNext()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(
                                mCursorOnCurrentlyPlayedData).getOrigPath());
                    } else {
                        mCursorOnCurrentlyPlayedData.moveToFirst();
                        mPlayer.startNextAudio(new AudioAttachmentEventData(
                                mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    // Resets the bar and status for the row the cursor now points at.
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });

            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Before the first row the cursor wraps to the last; the file at the new row is
                    // loaded either way.
                    if (mCursorOnCurrentlyPlayedData.moveToPrevious()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(
                                mCursorOnCurrentlyPlayedData).getOrigPath());
                    } else {
                        mCursorOnCurrentlyPlayedData.moveToLast();
                        mPlayer.startNextAudio(new AudioAttachmentEventData(
                                mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setPlayStopButtonVisibility(true);
                mPlayer.start(seekBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes from the bar's percent, not from the player's own position.
                mPlayer.start(progressBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
                setPlayStopButtonVisibility(true);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.pause();
                setPlayStopButtonVisibility(false);
            }
        });

    }

    /**
     * The bar restarts at 0 and tracking is armed so progress updates reach the new track.
     */
    private void updateViewAndPlayerForNextAudio(Cursor cursor) {
        progressBar.setProgress(0);
        updateStatusText(cursor);
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        setPlayStopButtonVisibility(true);
    }

    /**
     * true means audio is playing, so only the pause button is visible.
     */
    private void setPlayStopButtonVisibility(boolean pause) {
        if (pause) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setAudioProgressListener(String path) {
        mPlayer.setAudioProgressListener(new GalleryAudioPlayer.IAudioProgressListener() {
            @Override
            public void onProgressChanged(final MediaPlayer mediaPlayer) {
                // Views may only be touched on the UI thread, so the timer-thread callback posts
                // its work there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimerView(mediaPlayer);
                    }
                });
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer) {
                // On completion the track rewinds, the bar returns to 0 and the play button
                // reappears; this handler is set again on every tracking call.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        progressBar.setProgress(0);
                        setPlayStopButtonVisibility(false);
                    }
                });
            }
        });
        // Must follow the listener registration above, since tracking does nothing while no
        // listener is set.
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        mPlayer.setDataSource(path);
    }

    /**
     * Example: at position 30000 ms of a 120000 ms track this shows "0:30" and "-1:30" and moves
     * the bar to 25.
     */
    private void updateTimerView(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            boolean isPlaying = mediaPlayer.isPlaying();
            int currentPosition = mediaPlayer.getCurrentPosition();
            float progress;
            int duration = mediaPlayer.getDuration();
            if (mCurrentTime != null) {
                mCurrentTime.setText(updateAttachmentDuration(currentPosition));
            }
            if (mLeftTime != null) {
                mLeftTime.setText("-" + updateAttachmentDuration(duration - currentPosition));
            }
            // A zero duration would give a NaN from 0/0, so progress stays 0.
            if (duration != 0) {
                progress = ((float) currentPosition / duration) * 100;
            } else {
                progress = 0;
            }
            //Only move the progress bar forward here
            if (progressBar.getProgress() <= progress) {
                progressBar.setProgress((int) progress);
            }
            // Re-arming only while playing turns the one-shot timer into a 100 ms loop that ends
            // by itself after pause or completion.
            if (isPlaying) {
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }
        }
    }

    /**
     * Truncates to whole seconds, so 65432 ms becomes 65 s and "1:05"; minutes are not wrapped
     * into hours.
     */
    private String updateAttachmentDuration(int currentPosition) {
        currentPosition = currentPosition / MS_IN_S; //in seconds
        int min = currentPosition / S_IN_M;
        int sec = currentPosition % S_IN_M;
        String duration = Integer.toString(min) + ':';
        duration += sec < 10 ? "0" + Integer.toString(sec) : Integer.toString(sec);
        return duration;
    }

    @Override
    public String getName() {
        return getString(R.string.audio_player);
    }

    private void updateStatusText(Cursor cursor) {
        // The cursor position is zero-based, so the first row shows as 1.
        String value = String.format(getString(R.string.pager_status), cursor.getPosition() + 1,
                cursor.getCount());
        positionView.setText(value);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 3:
                loader = new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT,
                        new String[] {
                            mNumber
                        }, "timestamp");
                break;
            case 4:
                loader = new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_GRUOP_CHAT,
                        new String[] {
                            mNumber
                        }, "timestamp");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        setCountAndStartPosition(data);
    }

    /**
     * On the first load the cursor is moved to the intent's attachment; on reloads the new cursor
     * takes the old cursor's row position.
     */
    private void setCountAndStartPosition(Cursor cursor) {
        if (mCursorOnCurrentlyPlayedData == null) {
            moveCursorToDataPositionIfAny(cursor);
        } else {
            // Reads the old cursor's position before the field is replaced below.
            cursor.moveToPosition(mCursorOnCurrentlyPlayedData.getPosition());
        }
        updateStatusText(cursor);
        this.mCursorOnCurrentlyPlayedData = cursor;
    }

    private void moveCursorToDataPositionIfAny(Cursor cursor) {
        // With no intent extra the first row stays current.
        cursor.moveToFirst();
        AudioAttachmentEventData data = getIntent().
                getParcelableExtra(EXTRA_DATA);
        if (data != null) {
            long id = data.getId();
            // Linear scan comparing column 0 with the attachment id; with no match the cursor ends
            // after the last row.
            while (!cursor.isAfterLast() && cursor.getLong(0) != id) {
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void finish() {
        // Only pauses playback here; the player is released in onDestroy.
        mPlayer.finish();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }
}
