/*
 * Animates only while attached: attaching posts mNextFrame, which steps mState, rebuilds
 * mImageHolder, redraws and reposts itself every FRAME_DELAY_MS until detaching removes it. onDraw
 * scales whatever bitmap mImageHolder holds, so an overriding updateImageResourceForState only
 * needs to set that field; it also runs from the constructors, before a subclass's own fields are
 * initialised.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small looping animation (one, two, three dots) shown while something is being sent. The frame
 * for mState is made by updateImageResourceForState; subclasses give other frames.
 */
public class SendingIndicator extends View {

	private static final int FRAME_DELAY_MS = 400;
	private static final int FRAMES = 3;

	protected Context mContext;
	protected int mState = 1;
	protected Bitmap mImageHolder;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mDst = new Rect();

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			// Cycles 1, 2, 3, 1: with mState at 3, 3 % 3 + 1 gives 1.
			mState = mState % FRAMES + 1;
			updateImageResourceForState();
			invalidate();
			postDelayed(this, FRAME_DELAY_MS);
		}
	};

	public SendingIndicator(Context context) {
		super(context);
		init(context);
	}

	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		updateImageResourceForState();
	}

	/**
	 * Makes mImageHolder for mState: mState grey dots in a row.
	 */
	protected void updateImageResourceForState() {
		int dot = 12;
		// A fresh 72 by 24 pixel bitmap for each frame: three 24-pixel slots side by side.
		Bitmap frame = Bitmap.createBitmap(dot * FRAMES * 2, dot * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		for (int i = 0; i < mState; i++) {
			// Circles of radius 6 centred at x 12, 36 and 60, y 12.
			canvas.drawCircle(dot + i * dot * 2, dot, dot / 2f, paint);
		}
		mImageHolder = frame;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps a repeated attach from running two loops at once.
		removeCallbacks(mNextFrame);
		postDelayed(mNextFrame, FRAME_DELAY_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mNextFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mImageHolder != null) {
			// Scaled to fit the view's height, kept in proportion and centred.
			int h = getHeight();
			// A 72 by 24 frame in a view 48 high and 200 wide gives w 144 and left 28; Math.max
			// keeps an empty bitmap from dividing by zero.
			int w = h * mImageHolder.getWidth() / Math.max(1, mImageHolder.getHeight());
			int left = (getWidth() - w) / 2;
			mDst.set(left, 0, left + w, h);
			canvas.drawBitmap(mImageHolder, null, mDst, mPaint);
		}
	}
}
