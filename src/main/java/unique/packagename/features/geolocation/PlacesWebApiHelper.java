/*
 * Builds a Places web service request for a nearby search or a search by name, then runs it on a
 * new thread for each call. fetchPlaces and fetchPlacesByName only set the endpoint and query
 * parameters. fetch appends the API key from the manifest, runs the request with OkHttp, turns
 * each result into a PlaceItem and then calls the listener with the list.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

/**
 * Asks the Google Places web service for places near a point or matching a name, on a thread of
 * its own. The listener gets the places found, or an empty list when the search fails.
 */
public class PlacesWebApiHelper {

    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    /**
     * Radii are in meters, as the Places API reads them.
     */
    private static final int NEARBY_RADIUS = 500;
    private static final int SEARCH_RADIUS = 5000;

    public interface IOnPlacesLoadedListener {
        /**
         * Called on the helper's thread.
         */
        void onPlaces(List<PlaceItem> places);
    }

    public void fetchPlaces(LatLng position, IOnPlacesLoadedListener listener) {
        fetch(Uri.parse(PLACES_URL + "nearbysearch/json").buildUpon()
                .appendQueryParameter("location", format(position))
                .appendQueryParameter("radius", String.valueOf(NEARBY_RADIUS)), listener);
    }

    public void fetchPlacesByName(String name, LatLng near, IOnPlacesLoadedListener listener) {
        fetch(Uri.parse(PLACES_URL + "textsearch/json").buildUpon()
                .appendQueryParameter("query", name)
                .appendQueryParameter("location", format(near))
                .appendQueryParameter("radius", String.valueOf(SEARCH_RADIUS)), listener);
    }

    private static String format(LatLng position) {
        // Locale.US keeps '.' as the decimal mark, so the comma only separates the two numbers;
        // (52.52, 13.405) becomes "52.520000,13.405000", since %f gives six decimals.
        return String.format(Locale.US, "%f,%f", position.latitude, position.longitude);
    }

    private void fetch(final Uri.Builder request, final IOnPlacesLoadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PlaceItem> places = new ArrayList<PlaceItem>();
                try {
                    // The key is added on the worker thread, where the package manager lookup of
                    // getApiKey runs; a NameNotFoundException there is caught below like any
                    // network or parse error.
                    String url = request.appendQueryParameter("key", getApiKey()).build().toString();
                    // execute blocks this worker thread until the reply arrives.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    JSONArray results = new JSONObject(response.body().string()).optJSONArray("results");
                    for (int i = 0; results != null && i < results.length(); i++) {
                        JSONObject place = results.getJSONObject(i);
                        // A result without geometry or coordinates throws and ends the loop, but
                        // the places added before it are still delivered.
                        JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                        // Nearby results name the street ("vicinity"), text search results the full address.
                        places.add(new PlaceItem(place.optString("place_id"), place.optString("name"),
                                place.optString("vicinity", place.optString("formatted_address")), place.optString("icon"),
                                new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                } catch (Exception e) {
                    Log.e("PlacesWebApiHelper: places search failed", e);
                }
                // This sits after the catch, so it is reached on success and on failure alike.
                listener.onPlaces(places);
            }
        }).start();
    }

    /**
     * The Maps key of the manifest, which the web service takes too.
     */
    private static String getApiKey() throws PackageManager.NameNotFoundException {
        Context context = VippieApplication.getContext();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Without a meta-data bundle or that key, an empty key goes into the request.
        return info.metaData != null ? info.metaData.getString("com.google.android.geo.API_KEY", "") : "";
    }
}
