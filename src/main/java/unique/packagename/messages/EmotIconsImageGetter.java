/*
 * Html.ImageGetter that turns an emoticon string given as an image source into its drawable. The
 * drawable is sized to fixed pixel bounds that are read from dimension resources when the getter
 * is constructed.
 */
package unique.packagename.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class EmotIconsImageGetter implements Html.ImageGetter {

    private Context mContext;
    private int mIconWidth;
    private int mIconHeight;

    public EmotIconsImageGetter(Context ctx) {
        mContext = ctx;
        mIconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
        mIconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
    }

    /**
     * Width and height here are dimension resource ids, not pixel values; both are converted with
     * getDimensionPixelSize.
     */
    public EmotIconsImageGetter(Context ctx, int iconWidth, int iconHeight) {
        mContext = ctx;
        mIconWidth = mContext.getResources().getDimensionPixelSize(iconWidth);
        mIconHeight = mContext.getResources().getDimensionPixelSize(iconHeight);
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable emotIcon = null;

        try {
            int emotIconResId = EmotIcons.getEmotIconResId(source);
            emotIcon = mContext.getResources().getDrawable(emotIconResId);
            // Without bounds the drawable would have zero size and would not show in the text.
            emotIcon.setBounds(0, 0, mIconWidth, mIconHeight);
        } catch (Exception e) {
            Log.w("EmotIconsImageGetter error: " + e);
            emotIcon = null;
        }

        return emotIcon;
    }

}
