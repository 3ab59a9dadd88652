/*
 * Supplies an image-loader displayer that shows each loaded bitmap through a drawable whose
 * right-hand corners are rounded and whose left-hand corners stay square. display() wraps the
 * bitmap in a RoundedDrawable and sets it on the view. The drawable's rectangle is recomputed from
 * its bounds on each bounds change and painted in draw().
 */
package unique.packagename.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedRightCornersBitmapDisplayer implements BitmapDisplayer {
	protected final int cornerRadius;
	protected final int margin;
	public RoundedRightCornersBitmapDisplayer(int cornerRadius) {
		this(cornerRadius, 0);
	}
	public RoundedRightCornersBitmapDisplayer(int cornerRadius, int margin) {
		this.cornerRadius = cornerRadius;
		this.margin = margin;
	}
	@Override public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Only an ImageViewAware target is accepted; any other ImageAware gets an
		// IllegalArgumentException and nothing is displayed.
		if (!(imageAware instanceof ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}
		imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
	}
	protected static class RoundedDrawable extends Drawable {
		protected final float cornerRadius;
		protected final int margin;
		/**
		 * Inset drawing area, set in onBoundsChange; it stays empty until bounds are first
		 * assigned, so nothing visible is drawn before then.
		 */
		protected final RectF mRect = new RectF();
		protected final BitmapShader bitmapShader;
		protected final Paint paint;
		RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
			this.cornerRadius = cornerRadius;
			this.margin = margin;
			// The shader has no local matrix, so the bitmap is painted at its own pixel size from
			// the canvas origin, and CLAMP repeats its edge pixels wherever the rectangle reaches
			// past it.
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(bitmapShader);
		}
		@Override protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// The rectangle is built from the bounds' width and height, inset by margin on every
			// side; for example, bounds of 100x60 with margin 5 give (5,5,95,55).
			mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);
		}
		/**
		 * The rounded rect rounds all four corners. The two plain rects then repaint the left half
		 * with square corners. Example: w=100, h=60, margin 0 gives (0,0,50,30) and (0,30,50,60).
		 */
		@Override public void draw(Canvas canvas) {
			canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
			float w = mRect.width() ;
			float h = mRect.height();
			canvas.drawRect(mRect.left, mRect.top, mRect.left + w/2, mRect.top + h/2, paint);
			canvas.drawRect(mRect.left, mRect.top + h/2, mRect.left + w/2, mRect.bottom, paint);
		}
		/**
		 * Reported as translucent because the rounded corners leave transparent pixels.
		 */
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
		@Override public void setAlpha(int alpha) {	paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
	}
}
