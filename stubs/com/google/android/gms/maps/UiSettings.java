package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' UiSettings (see SupportMapFragment): the map's own controls, of
 * which this map draws none.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
