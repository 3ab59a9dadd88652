package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/**
 * Stands in for Google Places' Places (play-services-places 16.x, which no registry serves). The
 * Places server can't be reached from here: every look-up answers with a network error and no
 * place.
 */
public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(Status.NETWORK_ERROR), Collections.<Place>emptyList()));
        }
    };
}
