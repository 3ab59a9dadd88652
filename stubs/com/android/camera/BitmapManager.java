package com.android.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Stands in for BitmapManager of Android's camera app (com.android.camera, which no registry
 * serves): thumbnails of the media store's images and videos.
 */
public class BitmapManager {
    private static BitmapManager sManager;

    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    /** kind is MediaStore's MINI_KIND, FULL_SCREEN_KIND or MICRO_KIND. */
    public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options, boolean isVideo) {
        if (isVideo) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
    }
}
