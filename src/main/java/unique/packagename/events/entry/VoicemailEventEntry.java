/*
 * Draws voicemail rows and drives their playback through one VoicemailEntryCache shared by the
 * rows of an adapter. newView looks up the player views once; bindView shows the length, restores
 * the seek position and wires the play button and seek bar to the cache. Each tap or seek
 * registers a new progress listener through setProgressListener, so the cache reports to the row
 * last touched. Because rows are recycled, the listener checks that its row still shows the
 * voicemail being played before updating it.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.AudioPlayerUtils;

/**
 * Voicemail row: caller, date, length, and a player that streams the recording from the web API
 * through the shared VoicemailEntryCache.
 */
public class VoicemailEventEntry extends EventEntry {

	/**
	 * Player views found once in newView and reused each time the row is rebound.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		TextView duration;
		SeekBar seekBar;
		ImageView startStopBtn;

		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	/**
	 * Lets the base inflation create this holder type, which newView and bindView cast the tag to.
	 */
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	/**
	 * Creates a new playback cache, which all voicemail rows of the adapter share.
	 */
	@Override
	public IEntryCache initCache() {
		return new VoicemailEntryCache();
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
		// The row layout is wrapped to suit the view mode, and the tag holds the holder.
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.voicemail_list_row, viewMode, cache);
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.duration = (TextView) v.findViewById(R.id.messages_list_row_audio_player_duration);
		holder.startStopBtn = (ImageView) v.findViewById(R.id.messages_list_row_image_audio_start_stop);
		holder.seekBar = (SeekBar) v.findViewById(R.id.messages_list_row_audio_player_seek_bar);
		return v;
	}

	@Override
	public void bindView(View v, final Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
		// The base bind sets holder.data, read on the next lines.
		super.bindView(v, context, cursor, searchQuery, cache);
		final ViewHolder holder = (ViewHolder) v.getTag();
		final VoicemailEventData data = (VoicemailEventData) holder.data;
		final VoicemailEntryCache voicemailCache = (VoicemailEntryCache) cache;
		// data1 holds the length in seconds.
		final int durationMs = data.getCallDuration() * 1000;
		// A length of 45 seconds becomes 45000 ms here before it is formatted.
		holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(durationMs));
		holder.seekBar.setFocusable(false);
		// With no cache the row shows only its length and gets no playback controls.
		if (voicemailCache == null) {
			return;
		}
		// A recycled row takes the stored progress of this voicemail rather than that of the last
		// one shown.
		holder.seekBar.setProgress((int) voicemailCache.getProgress(data.getId()));
		// Starts with the play icon; the listener switches it to stop once playback runs.
		setStopPlayBtnState(true, holder);
		holder.startStopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is registered before playback starts, so its first callbacks reach
				// this row.
				setProgressListener(context, holder, voicemailCache);
				voicemailCache.performAudioPlayerActions(data.getId(), getVoicemailUri(data), context);
				voicemailCache.startAudioProgressTracking();
			}
		});
		// Only releasing the thumb seeks; dragging alone changes nothing in the player.
		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setProgressListener(context, holder, voicemailCache);
				// Seeks using the bar's progress together with the length in milliseconds.
				voicemailCache.moveToPosition(data.getId(), getVoicemailUri(data), context, seekBar.getProgress(), durationMs);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// A row rebound to the voicemail now playing takes back the listener and resumes progress
		// updates.
		if (voicemailCache.isCurrentlyPlayingId(data.getId())) {
			setProgressListener(context, holder, voicemailCache);
			voicemailCache.startAudioProgressTracking();
		}
	}

	/**
	 * The recording of one voicemail on the web API, fetched with the account's Basic auth.
	 */
	private Uri getVoicemailUri(VoicemailEventData data) {
		// For voicemail id 42 the path is "/voicemail/42".
		return Uri.parse(VippieApplication.getWAServersProvider().createUri("/voicemail/" + data.getVoiceMailId()));
	}

	/**
	 * Replaces whatever listener the cache held before, so only one row gets updates.
	 */
	private void setProgressListener(final Context context, final ViewHolder holder, final VoicemailEntryCache cache) {
		// The id is kept now because the holder may be rebound to another voicemail before a
		// callback arrives.
		final long id = holder.data.getId();
		cache.setAudioProgressListener(new VoicemailEntryCache.IVoicemailProgressListener() {
			@Override
			public void onProgressChanged(final MediaPlayer mediaPlayer) {
				// Called on the cache's timer thread.
				if (context instanceof Activity && !((Activity) context).isFinishing()) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Updates only while the holder still shows this voicemail and the
							// cache is playing it.
							if (holder.data.getId() == id && cache.isCurrentlyPlayingId(id)) {
								holder.seekBar.setProgress((int) cache.getProgress(id));
								holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(mediaPlayer.getCurrentPosition()));
								setStopPlayBtnState(!mediaPlayer.isPlaying(), holder);
								if (mediaPlayer.isPlaying()) {
									// Tracking is requested again after each update while playback
									// goes on; after it stops, no further update is requested from
									// here.
									cache.startAudioProgressTracking();
								}
							}
						}
					});
				}
			}

			@Override
			public void onCompleteListener(MediaPlayer mediaPlayer) {
			}

			@Override
			public void onPause(MediaPlayer mediaPlayer) {
				// A pause shows the play icon again.
				setStopPlayBtnState(true, holder);
			}

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Once the player is ready, the icon follows its real state and progress tracking
				// begins.
				setStopPlayBtnState(!mediaPlayer.isPlaying(), holder);
				cache.startAudioProgressTracking();
			}
		});
	}

	/**
	 * true shows the play icon (idle); false shows the stop icon (playing).
	 */
	private void setStopPlayBtnState(boolean isPlay, ViewHolder holder) {
		holder.startStopBtn.setBackgroundResource(isPlay ? R.drawable.ic_play_grey600_48dp : R.drawable.ic_stop_grey600_48dp);
	}
}
