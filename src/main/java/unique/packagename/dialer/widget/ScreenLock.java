/*
 * Shows three long-press controls for answering a ringing call: reject, answer, and answer with
 * video. The first long press disables every control before calling the listener, so one call can
 * get only one answer. onResume enables the controls again when the screen comes back. With no
 * listener set, a long press does nothing and the controls stay enabled.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unique.packagename.R;

/**
 * The answer controls of a call ringing on the lock screen: reject, answer and answer with video.
 * Each acts on a long press only, so a touch in a pocket does nothing.
 */
public class ScreenLock extends LinearLayout {

	public interface ScreenLockListener {
		void endCall();

		void acceptVideo();

		void acceptCall();
	}

	private ScreenLockListener mListener;
	private final ImageView mEnd;
	private final ImageView mAccept;
	private final ImageView mAcceptVideo;

	public ScreenLock(Context context) {
		this(context, null);
	}

	/**
	 * onAction tells the actions apart by object identity, so the order of children is end,
	 * accept, then video.
	 */
	public ScreenLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		mEnd = addAction(R.drawable.ic_calling_end_call_1);
		mAccept = addAction(R.drawable.contact_info_free_call);
		mAcceptVideo = addAction(R.drawable.ic_calling_enable_video_active);
	}

	private ImageView addAction(int icon) {
		ImageView action = new ImageView(getContext());
		action.setImageResource(icon);
		// Each control is 64 dp high and takes an equal share of the width through weight 1.
		int size = (int) (64 * getResources().getDisplayMetrics().density);
		LayoutParams params = new LayoutParams(0, size, 1f);
		addView(action, params);
		action.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onAction(v);
				return true;
			}
		});
		return action;
	}

	private void onAction(View action) {
		if (mListener == null) {
			return;
		}
		// Disabled views do not perform long clicks, so no second action can fire until
		// setEnabled(true) is called again.
		setEnabled(false);
		if (action == mEnd) {
			mListener.endCall();
		} else if (action == mAccept) {
			mListener.acceptCall();
		} else {
			// Any view other than end and accept is mAcceptVideo.
			mListener.acceptVideo();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// View.setEnabled does not cascade to children, so each control is switched here one by
		// one.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	public void setScreenLockListener(ScreenLockListener listener) {
		mListener = listener;
	}

	public void setVideoEnabled(boolean enabled) {
		// GONE rather than INVISIBLE, so the two remaining controls split the width between them.
		mAcceptVideo.setVisibility(enabled ? VISIBLE : GONE);
	}

	/**
	 * Back on screen, the controls take a long press again.
	 */
	public void onResume() {
		setEnabled(true);
	}
}
