package com.google.android.gms.location.places;

import android.net.Uri;

/**
 * Stands in for Google Places' Place (play-services-places 16.x, which no registry serves).
 */
public interface Place {
    CharSequence getName();

    Uri getWebsiteUri();
}
