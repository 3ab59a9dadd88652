package unique.packagename.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the app's title typeface (Roboto medium) on the text it spans: tab and action bar titles.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Typeface TYPEFACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private static void apply(Paint paint) {
		paint.setTypeface(TYPEFACE);
		// Ask for the sub-pixel rendering that a changed typeface needs for even spacing.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
