/*
 * CheckedTextView that applies the Roboto Regular font from assets, loaded once and cached in a
 * static field shared by all instances. Setup is skipped in the layout editor's edit mode. The
 * static setCustomFont can style any TextView.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class CheckedTextView extends android.widget.CheckedTextView {

	private static Typeface mTypeface;
	
	public CheckedTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}		
	}

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}
	
	public void init() {
		setCustomFont(this);
	}
	
	public static void setCustomFont(TextView view) {
		getCustomTypeface();
        Typeface currentTypeface = view.getTypeface();
        if (view.getTypeface() != null) {
            // Passing the current style keeps bold or italic settings that were already on the
            // view.
            view.setTypeface(mTypeface, currentTypeface.getStyle());
        } else {
            view.setTypeface(mTypeface);
        }
	}
	
	public static Typeface getCustomTypeface() {
		// Loaded lazily on first use and then reused for every later call.
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Regular.ttf");
		}
		return mTypeface;
	}
	
}
