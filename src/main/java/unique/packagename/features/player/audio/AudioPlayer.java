package unique.packagename.features.player.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.Map;

/**
 * Plays one audio file or stream. Built in steps: withUri, withLoudspeakerWithoutView,
 * withAudioPlayerListener, then build, which prepares it; the listener hears the state
 * (STATE_NONE, STATE_PREPARING, STATE_READY, STATE_PLAYING).
 */
public class AudioPlayer {

	public static final int STATE_NONE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_PLAYING = 3;

	public interface AudioPlayerListener {
		void onState(int state);

		void onPrepare(boolean prepared);

		void errorOnSetDataSource();
	}

	protected final Activity mActivity;
	private MediaPlayer mPlayer;
	private Uri mUri;
	private boolean mLoudspeaker;
	private AudioPlayerListener mListener;
	private int mState = STATE_NONE;

	public AudioPlayer(Activity activity) {
		mActivity = activity;
	}

	public AudioPlayer withUri(Uri uri) {
		mUri = uri;
		return this;
	}

	/**
	 * true: out of the loudspeaker, as music; false: out of the earpiece, as a call.
	 */
	public AudioPlayer withLoudspeakerWithoutView(boolean loudspeaker) {
		mLoudspeaker = loudspeaker;
		return this;
	}

	public AudioPlayer withAudioPlayerListener(AudioPlayerListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * The request headers for the uri, none here.
	 */
	protected Map<String, String> getHeaders() {
		return null;
	}

	public void build() {
		cleanup();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(mLoudspeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mListener != null) {
					mListener.onPrepare(true);
				}
				setState(STATE_READY);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setState(STATE_READY);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w("AudioPlayer error " + what + "/" + extra + " for " + mUri);
				if (mState == STATE_PREPARING && mListener != null) {
					mListener.onPrepare(false);
				}
				setState(STATE_NONE);
				return true;
			}
		});
		try {
			mPlayer.setDataSource(mActivity, mUri, getHeaders());
		} catch (Exception e) {
			Log.e("AudioPlayer cannot open " + mUri, e);
			if (mListener != null) {
				mListener.errorOnSetDataSource();
			}
			setState(STATE_NONE);
			return;
		}
		setState(STATE_PREPARING);
		mPlayer.prepareAsync();
	}

	private void setState(int state) {
		mState = state;
		if (mListener != null) {
			mListener.onState(state);
		}
	}

	public boolean isPrepared() {
		return mState >= STATE_READY;
	}

	public boolean isPlaying() {
		return mState == STATE_PLAYING;
	}

	public void play() {
		if (isPrepared() && !isPlaying()) {
			mPlayer.start();
			setState(STATE_PLAYING);
		}
	}

	/**
	 * Stops playing and goes back to the start, ready to play again.
	 */
	public void reset() {
		if (isPlaying()) {
			mPlayer.pause();
			mPlayer.seekTo(0);
			setState(STATE_READY);
		}
	}

	/**
	 * Releases the player; it must be built again before it plays.
	 */
	public void cleanup() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mState = STATE_NONE;
	}
}
