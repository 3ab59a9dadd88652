/*
 * EditText that draws its text in the Roboto Regular font from the app's assets; the typeface is
 * loaded once and shared by all instances through a static field, and loading is skipped in the
 * layout editor.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class RegularEditText extends EditText {

    /**
     * Shared by all instances; created by the first init call and reused afterwards.
     */
    private static Typeface  mTypeface   = null;

    public RegularEditText(Context context) {
        super(context);
        // In the layout editor preview the font is not loaded and the default typeface is kept.
        if(isInEditMode())
            return;
        init();
    }

    public RegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode())
            return;
        init();
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(isInEditMode())
            return;
        init();
    }

    /**
     * Loads the font only while the shared typeface is still null, then applies it to this view.
     */
    public void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Regular.ttf");
        }
        setTypeface(mTypeface);
    }
}
