package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stands in for Google Places' PlaceBuffer (play-services-places 16.x, which no registry serves).
 */
public class PlaceBuffer implements Result {
    private final Status status;
    private final List<Place> places;

    public PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = places;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int index) {
        return places.get(index);
    }

    /**
     * This does nothing, so places stay readable. The library's release frees the buffer's data.
     */
    public void release() {
    }
}
