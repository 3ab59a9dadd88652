/*
 * No method here checks the calling thread, unlike Google Maps, which throws IllegalStateException
 * when a GoogleMap is used off the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap (see SupportMapFragment). Keeps its markers and camera;
 * its view draws no tiles, only a plain ground in the map type's colour, the markers' icons, the
 * one open info window (title and snippet) and the my-location fix. A tap opens a marker's info
 * window (unless its click listener says it handled the tap), reports an info window or the map
 * point; a long press reports the point. Camera moves jump at once. With my location enabled, it
 * follows the LocationManager's GPS fixes.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener locationListener;
    private Location myLocation;

    GoogleMap(Context context) {
        this.context = context;
        this.view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, view, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // A zero delay means onFinish comes on a later turn of the main looper, not after the
        // default animation length Google Maps uses.
        animateCamera(update, 0, callback);
    }

    /** The camera jumps at once; the callback hears that the move finished after durationMs. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // onCancel is never called here, while Google Maps calls it when another camera move or a
        // user gesture stops the animation.
        moveCamera(update);
        if (callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, durationMs);
        }
    }

    /** Info windows are drawn as the marker's title and snippet; an adapter's views are not used. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The last GPS fix since my location was enabled, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    view.invalidate();
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };
            // Only GPS fixes are followed, at most once a second, where Google Maps' my-location
            // layer uses its default location source; like the real layer, this call needs
            // location permission.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        } else if (!enabled && locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;
        private final RectF infoWindow = new RectF();
        private final GestureDetector gestures;
        private Marker infoWindowMarker;

        MapView(Context context) {
            super(context);
            // Only taps and long presses are detected, so no drag, fling or pinch moves or zooms
            // the camera, unlike Google Maps' gestures.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mapLongClickListener != null) {
                        mapLongClickListener.onMapLongClick(pointAt(e.getX(), e.getY()));
                    }
                }
            });
        }

        private LatLng pointAt(float x, float y) {
            return getProjection().fromScreenLocation(new Point((int) x, (int) y));
        }

        private void tap(float x, float y) {
            if (infoWindowMarker != null && infoWindow.contains(x, y)) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                }
                return;
            }
            Projection projection = getProjection();
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                Point p = projection.toScreenLocation(marker.getPosition());
                // A marker's icon stands above its point.
                if (Math.abs(x - p.x) < 24 * density && y < p.y + 8 * density && y > p.y - 48 * density) {
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        marker.showInfoWindow();
                    }
                    return;
                }
            }
            for (Marker marker : markers) {
                marker.hideInfoWindow();
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(pointAt(x, y));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_NORMAL ? Color.rgb(236, 232, 220)
                    : mapType == MAP_TYPE_TERRAIN ? Color.rgb(200, 224, 180) : Color.rgb(60, 80, 60));
            Projection projection = getProjection();
            infoWindowMarker = null;
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
                if (icon != null) {
                    canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y - 12 * density, 10 * density, paint);
                }
                if (marker.isInfoWindowShown()) {
                    infoWindowMarker = marker;
                }
            }
            if (myLocation != null) {
                Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                paint.setColor(Color.BLUE);
                canvas.drawCircle(p.x, p.y, 6 * density, paint);
            }
            if (infoWindowMarker != null) {
                drawInfoWindow(canvas, infoWindowMarker, projection.toScreenLocation(infoWindowMarker.getPosition()));
            }
        }

        private void drawInfoWindow(Canvas canvas, Marker marker, Point p) {
            // A marker with no title still gets a window, blank here, while Google Maps by default
            // shows a tapped marker's info window only when the marker has a title.
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            String snippet = marker.getSnippet() == null ? "" : marker.getSnippet();
            paint.setTextSize(14 * density);
            float width = Math.max(paint.measureText(title), paint.measureText(snippet)) + 16 * density;
            float bottom = p.y - 48 * density;
            infoWindow.set(p.x - width / 2, bottom - 48 * density, p.x + width / 2, bottom);
            paint.setColor(Color.WHITE);
            canvas.drawRect(infoWindow, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, infoWindow.left + 8 * density, infoWindow.top + 20 * density, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(snippet, infoWindow.left + 8 * density, infoWindow.top + 40 * density, paint);
        }
    }
}
