package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * The RecordingIndicator class extends SendingIndicator to provide different
 * image than the SendingIndicator class. Animation of this class is identical
 * to the one of SendingIndicator.
 */
public class RecordingIndicator extends SendingIndicator {

    public RecordingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecordingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingIndicator(Context context) {
        super(context);
    }

    /**
     * Assign new image based on mState.
     */
    @Override
    protected void updateImageResourceForState() {
        // States 1 to 3 pick the matching frame, and any other state falls back to the first
        // frame. Every call decodes a new bitmap from resources.
        Resources res = mContext.getResources();
        switch (mState) {
        case 1:
            mImageHolder = BitmapFactory.decodeResource(res,
                    R.drawable.animation_rec_1);
            break;
        case 2:
            mImageHolder = BitmapFactory.decodeResource(res,
                    R.drawable.animation_rec_2);
            break;
        case 3:
            mImageHolder = BitmapFactory.decodeResource(res,
                    R.drawable.animation_rec_3);
            break;
        default:
            mImageHolder = BitmapFactory.decodeResource(res,
                    R.drawable.animation_rec_1);
            break;

        }

    }
}
