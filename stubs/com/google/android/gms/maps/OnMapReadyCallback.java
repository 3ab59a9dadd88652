package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' OnMapReadyCallback (see SupportMapFragment).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
