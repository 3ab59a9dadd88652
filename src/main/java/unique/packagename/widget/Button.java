/*
 * Button that gives vibration and sound feedback on press, tracks a cancel flag across a touch,
 * and centres its icon when it has no text. A group view drives it through actionDown, actionUp
 * and actionCancel.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.Log;

public class Button extends android.widget.Button {

	public static final int DEFAULT_VIBRATION_TIME = 30;

	/**
	 * Static, so every Button shares one vibrator. Detaching the last attached button clears it for
	 * all of them.
	 */
	private static Vibrator sVibrator;
	/**
	 * Count of attached buttons across all instances, kept so the shared vibrator is released only
	 * when none remain.
	 */
	private static int sAttachedCount;
	private boolean mCancel;
	private int mSoundIdx = -1;

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable[] d = getCompoundDrawables();
		Drawable left = d[0];
		Drawable right = d[2];
		
		// With no text, padding is set to centre the icon. For example, w=100 and an icon 24 wide
		// give p=(100-24)/2=38. A left icon takes precedence over a right one.
		if (left != null && length() <= 0) {
			int p = (w - left.getIntrinsicWidth()) / 2;
			setPadding(p, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		} else if (right != null && length() <= 0) {
			int p = (w - right.getIntrinsicWidth()) / 2;
			setPadding(getPaddingLeft(), getPaddingTop(), p, getPaddingBottom());
		}
		
	}
	
	public void setSoundIndex(int soundIdx) {
		mSoundIdx = soundIdx;
	}

	protected void vibrate() {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			vibrator.vibrate(getVibrationTime());
		}
	}

	protected void sound() {
		
		
		SoundPool soundPool = getSoundPool();
		// The base getSoundPool returns null, so a subclass must override it and set a
		// non-negative index for any sound to play. SoundPool.play returns 0 when playback fails.
		if (soundPool != null && mSoundIdx >= 0) {
			
			Log.e("Button: sound played 0->failed, was: " + soundPool.play(mSoundIdx, 1f, 1f, /*priority*/ 1, /*no loop*/ 0, 1f));
			
		}
		else {
			Log.e("Button error playing button sound " + soundPool + mSoundIdx);
		}
	}

	public void actionDown() {
		// Each new press clears an earlier cancel before feedback runs.
		mCancel = false;
		vibrate();
		sound();
	}

	public void actionUp() {
	}

	public void actionCancel(boolean cancel) {
		mCancel = cancel;
	}

	public boolean isCanceled() {
		return mCancel;
	}

	public boolean actionLongClick() {
		return false;
	}

	public static void setVibrator(Vibrator vibrator) {
		sVibrator = vibrator;
	}

	public Vibrator getVibrator() {
		return sVibrator;
	}

	public int getVibrationTime() {
		return DEFAULT_VIBRATION_TIME;
	}
	
	public SoundPool getSoundPool() {
		return null;
	}
	
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sAttachedCount++;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		setOnTouchListener(null);
		setOnClickListener(null);
		setOnLongClickListener(null);
		// The count is clamped at zero, so extra detaches cannot push it negative.
		if (--sAttachedCount <= 0) {
			sAttachedCount = 0;
			sVibrator = null;
		}
	}
	
	
}
