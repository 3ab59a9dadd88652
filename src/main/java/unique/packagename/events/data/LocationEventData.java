/*
 * Represents a shared map location and turns it into the message body sent to the peer.
 * Coordinates, zoom, text and place details sit in data slots, which newOutgoingMessage fills from
 * a body by way of LocationDataParser. getPropertiesSection packs them into a two-element JSON
 * array, Base64-encodes it and wraps it in the LOC prefix. getEmailString renders a static map
 * image URL for the same point instead.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.LocationDataParser;

public class LocationEventData extends EventData {

    public static final String TAG = "LocationEventData";
    /**
     * Opening of the location body; buildLocationMessage closes it with "']".
     */
    public final static String LocationMessagePREFIX = "~[LOC J:'";

    public static LocationEventData newOutgoingMessage(SipFormattedUri number, String body) {
        LocationEventData locationEventData = new LocationEventData(number, new Date().getTime(), 0);
        locationEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        // The parser fills the data slots from the body after the conf id is set.
        new LocationDataParser().parseBody(locationEventData, body, null, false);
        return locationEventData;
    }

    public LocationEventData() {
    }

    public LocationEventData(EventData ed) {
        super(ed);
    }

    public LocationEventData(Cursor cursor) {
        super(cursor);
    }

    public LocationEventData(SipFormattedUri formattedUri, long dateOfCreation, int status) {
        super(formattedUri, dateOfCreation, status);
        setSubtype(1);
    }

    @Override
    public EventData getNewData() {
        return new LocationEventData();
    }

    public double getLatitude() {
        // Latitude lives in data2 and longitude in data1, the reverse of the usual pair order.
        return getDataDouble("data2");
    }

    public double getLongitude() {
        return getDataDouble("data1");
    }

    public float getZoomLevel() {
        return getDataFloat("data3");
    }

    public String getPlaceName() {
        return getData("data5");
    }

    public String getPlaceUrl() {
        return getData("data6");
    }

    public String getPlaceAdress() {
        return getData("data7");
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Location.CONTENT_URI;
    }

    public String getText() {
        return getData("data4");
    }

    @Override
    public String getPropertiesSection() {
        String messageBody = "";

        try {
            // The first element holds the marker under keys la, lo, d, n, u and a; the second
            // holds only the zoom under z.
            JSONArray markers = new JSONArray();
            JSONObject marker = new JSONObject();

            marker.put("la", getLatitude());
            marker.put("lo", getLongitude());
            marker.put("d", getText());
            marker.put("n", getPlaceName());
            marker.put("u", getPlaceUrl());
            marker.put("a", getPlaceAdress());

            markers.put(marker);

            JSONObject zm = new JSONObject();
            zm.put("z", getZoomLevel());
            markers.put(zm);

            messageBody = buildLocationMessage(markers);

        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error when creating JSONArray from location markers", e);
        }

        return messageBody;
    }

    @Override
    public String getEmailString() {
        // The email form shows a 400 by 400 map image.
        return getLocationUriString(getLatitude(), getLongitude(), 400, 400);
    }

    public String getLocationUriString(double latitude, double longitude, int mapWidth, int mapHeight) {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 52.5
        // becomes 52.500000. Zoom is fixed at 14 and scale at 2. %%7C writes the literal %7C, the
        // URL-encoded pipe between the marker colour and its coordinates.
        return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap" +
                        "?center=%f,%f" +
                        "&zoom=%d" +
                        "&size=%dx%d" +
                        "&scale=%d" +
                        "&markers=color:blue%%7C%f,%f" +
                        "&sensor=true" +
                        "&visual_refresh=true",
                latitude,
                longitude,
                14,
                mapWidth,
                mapHeight,
                2,
                latitude,
                longitude
        );
    }

    private static String buildLocationMessage(JSONArray markers) throws UnsupportedEncodingException {
        // NO_WRAP keeps the Base64 text on one line, so the quoted body contains no line breaks.
        return LocationMessagePREFIX + Base64.encodeToString(markers.toString().getBytes("UTF-8"), Base64.NO_WRAP) + "']";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LocationEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LocationEventData> CREATOR = new Parcelable.Creator<LocationEventData>() {
        public LocationEventData createFromParcel(Parcel source) {
            return new LocationEventData(source);
        }

        public LocationEventData[] newArray(int size) {
            return new LocationEventData[size];
        }
    };
}
