package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * Stands in for Google Maps' Marker (see LatLng): a marker kept in its map's list; each change
 * redraws the map's view. At most one marker of a map shows its info window.
 */
public final class Marker {
    private final List<Marker> markers;
    private final View mapView;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * Public here, and the options carry no snippet, so every marker starts without one, while
     * Google Maps hands out markers only through addMarker.
     */
    public Marker(List<Marker> markers, View mapView, MarkerOptions options) {
        this.markers = markers;
        this.mapView = mapView;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        mapView.invalidate();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        mapView.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        mapView.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
