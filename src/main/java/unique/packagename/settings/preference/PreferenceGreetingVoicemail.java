/*
 * Records a voicemail greeting while the mic button is held, uploads it when the finger is
 * released far enough to the right, and plays back or deletes the greeting stored on the server. A
 * three-value state in mState decides which views of the bound layout are shown. setState repaints
 * only on a real change, while refreshState repaints a freshly bound view. Touch events drive
 * startRecording and stopRecording, and a Timer posts through mHandler to refresh the elapsed-time
 * text. GreetingManager reports upload and delete results and the audio player reports download
 * and playback states; both listeners move to the UI thread before changing state or closing the
 * progress dialogs.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.player.audio.AudioPlayer;
import unique.packagename.features.player.audio.AudioPlayerVippieAuthForGreetingManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

@Deprecated
public class PreferenceGreetingVoicemail extends DialogPreference {

	/**
	 * Values of mState; onChangeState maps each one to a visibility layout, and any other value
	 * leaves the views unchanged.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_RECORDED = 2;
	/**
	 * Threshold for the mic's horizontal position plus the finger offset at release; at or below
	 * it the recording is not uploaded.
	 */
	private static final float SWIPE_DISCARD_REC_MAX_DISTANCE = 400;

	private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";

	private static final String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY = "greeting_voicemail_temporary";
	private static final String RECORD_TIME_FORMAT = "%s:%s";
	/**
	 * Compared with the seconds part of the recorder's progress in updateTimerView, which stops
	 * recording once that part reaches it.
	 */
	private static final int RECORD_MAX_TIME = 30;

	/**
	 * Written only by setState, and only after the matching layout has been applied.
	 */
	private int mState = STATE_NONE;
	private AudioPlayer mAudioPlayer;

	public GreetingManager greetingManager;
	protected Handler mHandler;
	/**
	 * Created on each mic press and cancelled on release or cancel; its task runs on a background
	 * thread, so it posts to mHandler instead of touching views.
	 */
	private Timer timer;
	private AudioRecordWav audioRecordWav = null;

	/**
	 * Dialog that carries a message for server actions such as download and upload; getView
	 * recreates it unless one is still showing, so an ongoing action keeps its dialog.
	 */
	private ProgressDialog httpActionProgressDialog;
	/**
	 * Generic please-wait dialog, opened by showProgressDialog and closed by hideProgressDialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Caches the layout's child views in the view's tag so later getView calls skip findViewById.
	 */
	private class HolderView {

		private LinearLayout parent;
		private LinearLayout mMic;
		private LinearLayout mPlay;
		private LinearLayout mDelete;
		private LinearLayout mRec;
		private TextView mTextLeft;
		private TextView mTextCenter;
		private TextView mTime;
	}

	@TargetApi(21)
	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PreferenceGreetingVoicemail(Context context) {
		super(context, null);
		init();
	}

	/**
	 * Every constructor calls this, so the custom layout is used however the preference is
	 * created.
	 */
	public void init() {
		setLayoutResource(R.layout.settings_preference_greeting_voicemail);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		// A tag already set means this view was bound before and its holder is reused; only a
		// first bind creates the holder, the Handler and a new GreetingManager.
		HolderView info = (HolderView) view.getTag();
		if (info == null) {
			info = new HolderView();
			info.parent = (LinearLayout) view.findViewById(R.id.parent);
			info.mMic = (LinearLayout) view
					.findViewById(R.id.greeting_voicemail_mic);
			info.mTextCenter = (TextView) view
					.findViewById(R.id.greeting_voicemail_text_center);
			info.mTextLeft = (TextView) view
					.findViewById(R.id.greeting_voicemail_text_left);
			info.mPlay = (LinearLayout) view
					.findViewById(R.id.greeting_voicemail_play);
			info.mDelete = (LinearLayout) view
					.findViewById(R.id.greeting_voicemail_delete);
			info.mTime = (TextView) view
					.findViewById(R.id.greeting_voicemail_time);
			info.mRec = (LinearLayout) view
					.findViewById(R.id.greeting_voicemail_record);
			view.setTag(info);

			// Created on the thread running getView, so runnables posted by the timer run on that
			// thread too.
			mHandler = new Handler();
			greetingManager = new GreetingManager();
		}

		if (httpActionProgressDialog == null || !httpActionProgressDialog.isShowing()) {
			httpActionProgressDialog = new ProgressDialog(getContext());
		}

		// The layout is reapplied unconditionally because a newly inflated view does not yet
		// reflect mState.
		refreshState(info);
		setupListeners(info);

		setupAudioPlayer(info);

		return view;
	}

	private void setupListeners(final HolderView holderView) {
		holderView.mMic.setOnTouchListener(getOnTouchListenerMic(holderView));
		holderView.mDelete
				.setOnClickListener(getOnClickListenerDelete(holderView));
		holderView.mPlay.setOnClickListener(getOnClickListenerPlay());

		greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
	}

	private GreetingManager.GreetingManagerListener getGreetingManagerListener(final HolderView holderView){
		// Each status is posted to the UI thread before views are touched; getContext() must be an
		// Activity or the cast throws ClassCastException.
		return new GreetingManager.GreetingManagerListener() {
			@Override
			public void onResponseStatus(final GreetingManager.Status status) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onResponseFromGreetingManager(holderView, status);
					}
				});
			}
		};
	}

	private void onResponseFromGreetingManager(final HolderView holderView, final GreetingManager.Status status){
		// After an upload the player is rebuilt so it streams the new greeting, a successful
		// delete returns to the empty state, and any other status is shown as a server error; in
		// every case the please-wait dialog is closed at the end.
		if(GreetingManager.Status.UPLOAD_OK == status) {
			setupAudioPlayer(holderView);

			String msg = getContext().getResources().getString(
					R.string.uploading_success);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
		}else if(GreetingManager.Status.DELETE_OK == status){
			setState(holderView, STATE_NONE);
			if (httpActionProgressDialog != null) {
				httpActionProgressDialog.dismiss();
			}
		}else{
			if (httpActionProgressDialog != null) {
				httpActionProgressDialog.dismiss();
			}
			Toast.makeText(holderView.parent.getContext(),
					R.string.voicemail_server_error, Toast.LENGTH_SHORT)
					.show();
		}

		hideProgressDialog();
	}

	private void setState(final HolderView holderView, int state) {

		// Equal states are ignored, so repeated calls do not reapply the layout.
		if (this.mState != state) {
			onChangeState(holderView, state);
			this.mState = state;
		}
	}

	private void refreshState(final HolderView holderView) {
		onChangeState(holderView, mState);
	}

	private void onChangeState(final HolderView holderView, int state) {
		switch (state) {
		case STATE_NONE:
			onChangeStateNone(holderView);
			break;
		case STATE_RECORDING:
			onChangeStateRecording(holderView);
			break;
		case STATE_RECORDED:
			onChangeStateRecorded(holderView);
			break;
		}
	}

	private void onChangeStateNone(final HolderView holderView) {

		holderView.mMic.setVisibility(View.VISIBLE);
		holderView.mMic.setSelected(false);
		holderView.mTextCenter.setVisibility(View.GONE);
		holderView.mTextLeft.setVisibility(View.VISIBLE);
		holderView.mTextLeft
				.setText(R.string.voicemail_record_welcome_greeting);
		holderView.mPlay.setVisibility(View.GONE);
		holderView.mDelete.setVisibility(View.GONE);
		holderView.mTime.setVisibility(View.GONE);
		holderView.mRec.setVisibility(View.GONE);
	}

	private void onChangeStateRecording(final HolderView holderView) {

		holderView.mMic.setVisibility(View.VISIBLE);
		holderView.mMic.setSelected(true);
		holderView.mTextCenter.setVisibility(View.VISIBLE);
		holderView.mTextLeft.setVisibility(View.GONE);
		holderView.mPlay.setVisibility(View.GONE);
		holderView.mDelete.setVisibility(View.GONE);
		holderView.mTime.setVisibility(View.VISIBLE);
		holderView.mRec.setVisibility(View.VISIBLE);
	}

	private void onChangeStateRecorded(final HolderView holderView) {

		holderView.mMic.setVisibility(View.GONE);
		holderView.mTextCenter.setVisibility(View.GONE);
		holderView.mTextLeft.setVisibility(View.VISIBLE);
		holderView.mTextLeft
				.setText(R.string.voicemail_play_greeting_message);
		holderView.mPlay.setVisibility(View.VISIBLE);
		holderView.mDelete.setVisibility(View.VISIBLE);
		holderView.mTime.setVisibility(View.GONE);
		holderView.mRec.setVisibility(View.GONE);
	}

	/**
	 * The listener's fields keep the touch point at press time and the mic's starting position so
	 * it can be put back afterwards.
	 */
	private View.OnTouchListener getOnTouchListenerMic(final HolderView holderView) {
		return new View.OnTouchListener() {

			private float mLastTouchX = 0;
			private float mLastTouchY = 0;

			private int viewOriginalX;
			private int viewOriginalY;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean ret = false;

				switch (motionEvent.getAction()) {
				// Pressing starts recording and a timer whose first tick comes after 1500 ms and
				// then every 500 ms.
				case MotionEvent.ACTION_DOWN:
					mLastTouchX = motionEvent.getX();
					mLastTouchY = motionEvent.getY();

					viewOriginalX = (int) view.getX();
					viewOriginalY = (int) view.getY();

					startRecording(holderView);

					timer = new Timer(true);
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							mHandler.post(new UpdateTimer(holderView));
						}
					}, 1500, 500);

					ret = true;
					break;

				case MotionEvent.ACTION_MOVE:
					// the mic follows the finger horizontally only
					view.setX(view.getX() + motionEvent.getX() - mLastTouchX);
					view.setY(view.getY());

					ret = true;

					break;

				case MotionEvent.ACTION_UP:
					// Example: mic dragged to x = 380 with the finger 30 px right of its press
					// point gives 410, above 400, so the greeting is uploaded; 390 would only stop
					// recording.
					final float distanceX = view.getX()
							+ motionEvent.getX() - mLastTouchX;
					final float distanceY = motionEvent.getY();

					view.setX(viewOriginalX);
					view.setY(viewOriginalY);

					// Recording ends before any upload of the temporary file begins.
					stopRecording(holderView);

					timer.purge();
					timer.cancel();

					Log.d("PreferenceGreetingVoicemail distanceX: " + distanceX);
					if (SWIPE_DISCARD_REC_MAX_DISTANCE < distanceX) {
						sendVoicemailGreeting(holderView);
					}

					ret = true;
					break;

				// A cancelled gesture ends recording like a release but never uploads.
				case MotionEvent.ACTION_CANCEL:

					view.setX(viewOriginalX);
					view.setY(viewOriginalY);

					stopRecording(holderView);

					timer.purge();
					timer.cancel();

					ret = true;
					break;

				// Other actions are not consumed, since ret stays false; they only redraw the
				// parent.
				default:
					holderView.parent.invalidate();
					break;
				}
				return ret;
			}
		};
	}

	private View.OnClickListener getOnClickListenerDelete(
			final HolderView holderView) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteGreetingVoicemail(holderView);
			}
		};
	}

	private View.OnClickListener getOnClickListenerPlay() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playGreetingVoicemail();
			}
		};
	}

	private void playGreetingVoicemail() {
		// Does nothing when no player has been built yet or when it is already playing.
		if (mAudioPlayer != null) {
			if (!mAudioPlayer.isPlaying()) {
				startPlayback();
			}
		}
	}

	private void setupAudioPlayer(final HolderView holderView) {
		Uri uri = greetingManager.getUriToStreaming();

		// The earlier player is reset and cleaned up before being replaced, so only one is held at
		// a time.
		if (mAudioPlayer != null) {
			stopPlayback();
			mAudioPlayer.cleanup();
		}

		mAudioPlayer = new AudioPlayerVippieAuthForGreetingManager(
				(Activity) getContext());

		// A prepared player moves straight to the recorded state; otherwise both dialogs show
		// while the greeting downloads and the listener later decides the state.
		if (mAudioPlayer.isPrepared()) {
			setState(holderView, STATE_RECORDED);
		} else {
			showProgressDialog(holderView.mPlay.getContext());

			if (!httpActionProgressDialog.isShowing()) {
				httpActionProgressDialog.setMessage(getContext().getResources()
						.getString(R.string.download_from_server));
				httpActionProgressDialog.show();
			}

			mAudioPlayer.withUri(uri).withLoudspeakerWithoutView(true)
					.withAudioPlayerListener(getAudioPlayerListener(holderView))
					.build();

		}
	}

	private AudioPlayer.AudioPlayerListener getAudioPlayerListener(final HolderView holderView){
		return new AudioPlayer.AudioPlayerListener() {
			@Override
			public void onState(final int state) {
				((Activity) getContext()).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						onAudioPlayerChangeStatus(holderView, state);
					}
				});
			}

			@Override
			public void onPrepare(boolean prepared) {
				if (httpActionProgressDialog != null) {
					httpActionProgressDialog.dismiss();
				}
			}

			@Override
			public void errorOnSetDataSource() {
				if (httpActionProgressDialog != null) {
					httpActionProgressDialog.dismiss();
				}
			}
		};
	}

	private void onAudioPlayerChangeStatus(final HolderView holderView, final int state){
		// Player state 2 moves to recorded and 0 to none; any other code leaves the state alone
		// but still closes the please-wait dialog.
		if (2 == state) {
			setState(holderView, STATE_RECORDED);
		} else if (state == 0) {
			setState(holderView, STATE_NONE);
		}

		hideProgressDialog();
	}

	private void startPlayback() {
		if (mAudioPlayer != null)
			mAudioPlayer.play();
	}

	private void stopPlayback() {
		if (mAudioPlayer != null)
			mAudioPlayer.reset();
	}

	private void deleteGreetingVoicemail(final HolderView holderView) {
		showProgressDialog(holderView.mPlay.getContext());

		// The result arrives through GreetingManagerListener, which on success closes the dialogs
		// and returns to the empty state.
		greetingManager.sendDeleteFile();
	}

	// ------------------------------------------------------
	// MIC
	// ------------------------------------------------------

	private void startRecording(final HolderView holderView) {
		// Recording needs mounted external storage; otherwise the state drops to none and a toast
		// asks for a card.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			setState(holderView, STATE_NONE);

			String msg = getContext().getResources().getString(
					R.string.insert_sd_card);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
		} else {

			setState(holderView, STATE_RECORDING);

			audioRecordWav = new AudioRecordWav(getFilePathTemporary());
			audioRecordWav.startRecording();

			// Shows the time at once, since the timer's first tick comes 1.5 s later.
			updateTimerView(holderView);
		}
	}

	private void stopRecording(final HolderView holderView) {
		// Acts only while recording, so a second stop from the timer and the release does nothing;
		// it returns to none, because the recorded state is set only in setupAudioPlayer and
		// onAudioPlayerChangeStatus.
		if (audioRecordWav != null && mState == STATE_RECORDING) {
			audioRecordWav.stopRecording();
			setState(holderView, STATE_NONE);
		}
	}

	private Recorder.OnStateChangedListener getRecorderListener(final HolderView holderView) {
		return new Recorder.OnStateChangedListener() {
			@Override
			public void onStateChanged(int i) {
			}

			@Override
			public void onError(int i) {
				setState(holderView, STATE_NONE);
			}
		};
	}

	/**
	 * Fixed name under the storage temp/ folder, so every recording and upload uses one path.
	 */
	private File getFilePathTemporary() {
		return new File(StorageUtils.getFolder("temp/"),
				FILE_NAME_GREETING_VOICEMAIL_TEMPORARY
				+ AUDIO_RECORDER_FILE_EXT_WAV);
	}

	private void sendVoicemailGreeting(final HolderView holderView) {
		// Both dialogs stay up until GreetingManager, and after a successful upload the rebuilt
		// player, report back.
		showProgressDialog(holderView.mPlay.getContext());
		httpActionProgressDialog.setMessage(getContext().getResources()
				.getString(R.string.uploading_on_server));
		httpActionProgressDialog.show();

		greetingManager.sendFile(getFilePathTemporary());
	}

	private void deleteFileFromTemporary() {
		getFilePathTemporary().delete();
	}

	private void showProgressDialog(Context context) {
		// A dialog already on screen is kept, so overlapping actions do not stack two please-wait
		// dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(context, null,
					context.getString(R.string.please_wait));
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void updateTimerView(final HolderView holderView) {
		if (audioRecordWav == null) {
			return;
		}

		// Example: progress 75 gives 1:15 and progress 5 gives 0:05; the seconds are zero-padded
		// to two digits.
		long curentTimeDuration = audioRecordWav.progress();
		final int secondi = (int) curentTimeDuration % 60;
		final String s = String.format(
				(secondi < 10 ? RECORD_TIME_FORMAT : RECORD_TIME_FORMAT),
				curentTimeDuration / 60,
				(secondi < 10 ? "0" + secondi : "" + secondi));

		holderView.mTime.setText(s);

		// Only the seconds part, progress modulo 60, is compared, so this fires when that part
		// reaches 30.
		if (secondi >= RECORD_MAX_TIME) {
			stopRecording(holderView);
		}
	}

	// ------------------------------------------------------
	// HELPER
	// ------------------------------------------------------

	private class UpdateTimer implements Runnable {

		HolderView holderView;

		public UpdateTimer(HolderView holderView) {
			this.holderView = holderView;
		}

		@Override
		public void run() {
			updateTimerView(holderView);
		}
	}

	@Override
	protected void onPrepareForRemoval() {
		// Releases the player and the please-wait dialog when the preference is removed.
		if (mAudioPlayer != null) {
			mAudioPlayer.cleanup();
		}
		mAudioPlayer = null;

		hideProgressDialog();

		super.onPrepareForRemoval();
	}
}
