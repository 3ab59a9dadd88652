package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stands in for Google Maps' BitmapDescriptorFactory (see LatLng).
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
