package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners, made by painting the corners in the colour of what lies
 * behind the view (the message bubble).
 */
public class RoundedImageView extends ImageView {

	private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCorners = new Path();
	private final RectF mRect = new RectF();
	private float mRadius;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param colorRes colour resource of the background around the view
	 * @param radius corner radius in pixels
	 */
	public void setRoundedCorners(int colorRes, int radius) {
		mCornerPaint.setColor(getResources().getColor(colorRes));
		mRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRadius > 0) {
			mRect.set(0, 0, getWidth(), getHeight());
			mCorners.reset();
			mCorners.setFillType(Path.FillType.EVEN_ODD);
			mCorners.addRect(mRect, Path.Direction.CW);
			mCorners.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
			canvas.drawPath(mCorners, mCornerPaint);
		}
	}
}
