package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found near a point or by name: its Places id, name, address, icon, position and, once
 * looked up, its website.
 */
public class PlaceItem {

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final String mIconUrl;
    private final LatLng mLatLng;
    private String mUrl;

    public PlaceItem(String id, String name, String address, String iconUrl, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mIconUrl = iconUrl;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Places are the same when their Places ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PlaceItem && mId != null && mId.equals(((PlaceItem) o).mId);
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }
}
