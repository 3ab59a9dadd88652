/*
 * Renders a chat-list row for an audio attachment and wires its play/stop button and seek bar to
 * an AudioEntryCache, which holds one MediaPlayer for the list. newView picks the incoming or
 * outgoing layout and fills the ViewHolder. bindView reads the stored duration, restores the seek
 * bar and button icon from the cache, and installs the listeners. A tap plays the local file if it
 * exists; otherwise it requests a full download and marks the id in the cache, so a later bind
 * starts playback through setupProcessingProgress once the file is present. Progress ticks arrive
 * on a timer thread, are posted to the UI thread, and each tick re-arms the timer while audio
 * plays.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.AudioPlayerUtils;

public class AudioAttachmentEventEntry extends EventEntry {

    /**
     * Widgets are found once in newView and read later by bindView and the listeners; data is
     * inherited from EventEntry.ViewHolder.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        TextView duration;
        SeekBar seekBar;
        ImageView audioStartStopBtn;
        ProgressBar processingProgress;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {

        // column 12 is 1 for incoming messages
        boolean isIncoming = cursor.getInt(12) == 1;
        View v;
        if (isIncoming) {
            v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachement_incomming_item, viewMode, cache);
        } else {
            v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachment_outgoing_item, viewMode, cache);
        }
        // The cast relies on inflateWrappedView having tagged the view with the holder made by
        // getViewHolderInstance.
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.duration = (TextView) v.findViewById(R.id.messages_list_row_audio_player_duration);
        holder.audioStartStopBtn = (ImageView) v.findViewById(R.id.messages_list_row_image_audio_start_stop);
        holder.seekBar = (SeekBar) v.findViewById(R.id.messages_list_row_audio_player_seek_bar);
        holder.processingProgress = (ProgressBar) v.findViewById(R.id.processing_progress);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

        return v;
    }

    /**
     * bindView and the listeners cast the cache to AudioEntryCache, so the cache passed in must be
     * one made here.
     */
    @Override
    public IEntryCache initCache() {
        return new AudioEntryCache();
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
        super.bindView(v, context, cursor, searchQuery, cache);
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        AudioAttachmentEventData pdata = (AudioAttachmentEventData) viewHolder.data;
        // data4 holds the clip length in milliseconds as a decimal string. When it is null or
        // empty, the label is blank and the seek listener gets a duration of 0; non-numeric text
        // makes parseInt throw NumberFormatException.
        String audioDurationInMilliseconds = pdata.getData("data4");

        if (TextUtils.isEmpty(audioDurationInMilliseconds)) {
            viewHolder.duration.setText(null);
            viewHolder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, viewHolder, cache, 0));
        } else {
            viewHolder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(Integer.parseInt(audioDurationInMilliseconds)));
            viewHolder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, viewHolder, cache, Integer.parseInt(audioDurationInMilliseconds)));
        }

        viewHolder.seekBar.setFocusable(false);

        AudioEntryCache audioEntryCache = (AudioEntryCache) cache;
        viewHolder.audioStartStopBtn.setOnClickListener(audioStartStopClickListener(context, viewHolder, audioEntryCache));

        if (audioEntryCache != null) {

            // Progress is looked up by event id, so a recycled row shows the progress of the event
            // it now displays, not of the previous one.
            viewHolder.seekBar.setProgress((int) audioEntryCache.getProgress(pdata.getId()));

            // Only the row whose id is loaded in the player gets the progress listener. The icon
            // shows stop while playing and play while paused. The Activity check is needed because
            // updates go through runOnUiThread.
            if (audioEntryCache.isCurrentlyPlayingId(pdata.getId()) && context instanceof Activity) {
                if (audioEntryCache.getMediaPlayer().isPlaying()) {
                    setStopPlayBtnState(false, viewHolder);
                } else {
                    setStopPlayBtnState(true, viewHolder);
                }
                setAudioProgressListener((Activity) context, viewHolder, audioEntryCache);
            } else {
                setStopPlayBtnState(true, viewHolder);
            }
        }
        setupProcessingProgress(context, viewHolder, pdata, audioEntryCache);
    }

    /**
     * The event is read from the holder at click time, not bind time, so a recycled holder acts on
     * the event it currently shows. If the file exists, playback is toggled and this row becomes
     * the progress target. Otherwise, if no transaction is pending, the full content is requested;
     * if one is pending, a toast says the file is not ready.
     */
    private View.OnClickListener audioStartStopClickListener(final Context context, final ViewHolder viewHolder, final AudioEntryCache audioEntryCache) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioAttachmentEventData pdata = (AudioAttachmentEventData) viewHolder.data;
                String origPath = pdata.resolveOrigPath();
                if (new File(origPath).exists()) {
                    audioEntryCache.performAudioPlayerActions(pdata.getId(), Uri.parse(origPath), context, viewHolder);
                    setAudioProgressListener((Activity) context, viewHolder, audioEntryCache);
                    audioEntryCache.getMediaPlayer().isPlaying();
                } else {
                    if (!viewHolder.data.isPendingTransaction()) {
                        ((AudioAttachmentEventData) viewHolder.data).setDownloadFullContent(true);
                        // setupProcessingProgress checks this recorded id on a later bind and
                        // starts playback once the file exists.
                        audioEntryCache.playAfterProcessingFinished(pdata.getId());
                        viewHolder.data.saveForProcessing(context);
                    } else {
                        Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Seeking happens only when the finger lifts. The bar value is a percent, matching the 0–100
     * values set by updateTimerView. The duration from data4 is used when the player does not have
     * this id loaded. If the file is missing, the seek is ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener(final Context context, final ViewHolder viewHolder, final Object cache, final int audioDurationInMilliseconds) {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioAttachmentEventData pdata = (AudioAttachmentEventData) viewHolder.data;
                String origPath = pdata.resolveOrigPath();
                if (new File(origPath).exists()) {
                    ((AudioEntryCache) cache).moveToPosition(pdata.getId(), Uri.parse(origPath), context, seekBar.getProgress(), audioDurationInMilliseconds, viewHolder);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        };
    }

    /**
     * Function to update seekbar
     */

    private void setAudioProgressListener(final Activity context, final ViewHolder viewHolder, final AudioEntryCache audioEntryCache) {
        // Registering a new listener calls onPause on the old one, so the row tracked before
        // refreshes its button.
        audioEntryCache.setAudioProgressListener(new AudioEntryCache.IAudioProgressListener() {

            @Override
            public void onProgressChanged(final MediaPlayer mediaPlayer) {
                // Timer ticks run on a background thread, so UI work is posted to the activity.
                // The check skips activities that are finishing.
                if (context != null && !context.isFinishing()) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The id is checked again because, by the time the tick runs, the
                            // holder may show another event or another clip may be loaded.
                            if (audioEntryCache.isCurrentlyPlayingId(viewHolder.data.getId())) {
                                updateTimerView(viewHolder, mediaPlayer, audioEntryCache);
                            }
                        }
                    });
                }
            }

            @Override
            public void onPause(MediaPlayer mediaPlayer) {
                setStopPlayBtnState(!mediaPlayer.isPlaying(), viewHolder);
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer) {
                // A MediaPlayer keeps one completion listener, so this replaces the one set in
                // performAudioPlayerActions. startAudioProgressTracking calls this on each tick,
                // so the replacement is repeated. On completion the player and bar rewind to 0,
                // the icon returns to play, and the label shows the full duration.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.seekTo(0);
                        viewHolder.seekBar.setProgress(0);
                        setStopPlayBtnState(true, viewHolder);
                        resetDuration(viewHolder, mediaPlayer);
                    }
                });
            }
        });
        audioEntryCache.startAudioProgressTracking();
    }

    private void resetDuration(ViewHolder viewHolder, MediaPlayer mediaPlayer) {
        Log.e("TESTY", "resetDuration");
        viewHolder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(mediaPlayer.getDuration()));
    }

    /**
     * true shows the play icon, meaning the player is idle; false shows the stop icon.
     */
    private void setStopPlayBtnState(boolean isPlay, ViewHolder viewHolder) {
        if (isPlay) {
            viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        } else {
            viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
        }
    }

    /**
     * The percent comes from position over duration, for example 15000 of 60000 gives 25. A zero
     * duration leaves it at 0. The bar only moves forward, so a bar the user dragged ahead is not
     * overwritten until playback catches up. The elapsed-time label changes only while playing.
     */
    private void updateTimerView(ViewHolder viewHolder, MediaPlayer mediaPlayer, AudioEntryCache audioEntryCache) {

        if (mediaPlayer != null) {
            boolean isPlaying = mediaPlayer.isPlaying();
            int currentPosition = mediaPlayer.getCurrentPosition();

            float percentage = 0;
            int totalDuration = mediaPlayer.getDuration();
            if (totalDuration != 0) {
                percentage = (((float) currentPosition) / totalDuration) * 100;
            }

            if (viewHolder.seekBar.getProgress() <= percentage) {
                viewHolder.seekBar.setProgress((int) percentage);

                if (mediaPlayer.isPlaying()) {
                    // Displaying time completed playing
                    viewHolder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(currentPosition));
                }
            }

            // Schedule the next progress update while playing
            if (isPlaying) {
                // startAudioProgressTracking schedules one delayed task, so this re-arm forms the
                // refresh loop. The loop stops once the player pauses.
                audioEntryCache.startAudioProgressTracking();
            }
        }
    }

    /**
     * Acts only for the row whose id waits for a download. While the file is missing and a
     * transaction is pending, the spinner shows. Otherwise the spinner hides, playback starts if
     * the file exists, and the waiting id is cleared even when the file is still missing.
     */
    private void setupProcessingProgress(final Context context, final ViewHolder viewHolder, final AudioAttachmentEventData pdata, final AudioEntryCache audioEntryCache){
        if (audioEntryCache.getPlayAfterProcessingFinishedId() == pdata.getId()) {
            if (!new File(pdata.resolveOrigPath()).exists() && pdata.isPendingTransaction()) {
                viewHolder.processingProgress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.processingProgress.setVisibility(View.GONE);
                String origPath = pdata.resolveOrigPath();
                if (new File(origPath).exists()) {
                    audioEntryCache.performAudioPlayerActions(pdata.getId(), Uri.parse(origPath), context, viewHolder);
                    setAudioProgressListener((Activity) context, viewHolder, audioEntryCache);
                }
                audioEntryCache.removePlayAfterProcessingFinishedId();
            }
        } else {
            viewHolder.processingProgress.setVisibility(View.GONE);
        }
    }
}
