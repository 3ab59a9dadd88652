package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows one picture full screen, to be zoomed and panned.
 */
public class ImageViewer extends VippieActionBarActivity {

    public static Intent newInstance(Context context, Uri uri) {
        return new Intent(context, ImageViewer.class).setData(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageViewTouch image = new ImageViewTouch(this, null);
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        setContentView(image);
        AppImageLoader.getInstance().displayImage(getIntent().getData().toString(), image, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
    }

    @Override
    public String getName() {
        return null;
    }
}
