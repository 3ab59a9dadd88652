/*
 * Hosts a WallpaperGalleryFragment in the base_frame layout's content frame. The wallpaper chooser
 * dialog starts this activity for a result; the fragment sets the picked uri as the result and
 * finishes the activity.
 */
package unique.packagename.features.wallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class WallpaperGalleryActivity extends VippieActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_frame);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        WallpaperGalleryFragment galleryFragment = new WallpaperGalleryFragment();
        ft.replace(R.id.content_frame, galleryFragment);
        ft.commit();
    }

    @Override
    public String getName() {
        return getString(R.string.wallpaper_chooser_wallpaper_galery);
    }
}
