package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A map point with its text, kept as plain numbers so lists of them travel in intents.
 */
public class VippieMark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double mLongitude;
    private final double mLatitude;
    private final String mText;

    /**
     * Takes the marker's position and title.
     */
    public VippieMark(Marker marker) {
        this(marker.getPosition().longitude, marker.getPosition().latitude, marker.getTitle());
    }

    public VippieMark(double longitude, double latitude, String text) {
        mLongitude = longitude;
        mLatitude = latitude;
        mText = text;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getText() {
        return mText;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
}
