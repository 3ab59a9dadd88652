/*
 * Gets a single network location fix, delivered as a broadcast back to this same object, and hands
 * each fix to the registered listeners. The constructor registers the object as a receiver for its
 * own intent action, so release must be called to unregister it. requestForLocation arms a
 * PendingIntent for one update and posts a delayed handler message that cancels the request after
 * GPS_TIMEOUT, and onReceive cancels it at once when a fix arrives. The static helpers turn a
 * marker list plus a zoom entry into a JSON array, wrap it as Base64 between LocationMessagePREFIX
 * and "']", and parse that form back.
 */
package unique.packagename.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GeolocationManager extends BroadcastReceiver {

	private final String intentName = "unique.packagename.geolocation.LocationReceived";

	/**
	 * A location message is this prefix, then Base64 of UTF-8 JSON, then "']". The parser strips
	 * the prefix and the last two characters.
	 */
	public static final String LocationMessagePREFIX = "~[LOC J:'";

	private static final int MSG_REMOVE_GPS_REQUEST = 0;

	/**
	 * 15000 ms is 15 s. If no fix has come by then, the pending update request is removed.
	 */
	private static final int GPS_TIMEOUT = 15000; // ms

	private Criteria criteria;

	private LocationManager mLocationMgr;

	private LinkedList<IGeolocationListener> listeners;

	private PendingIntent myLocationIntent;

	/**
	 * The handler is bound to the looper of the thread that builds the manager. Returning false
	 * only falls through to the base handler, which does nothing more.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REMOVE_GPS_REQUEST:
				// Before any request there is no intent, and the message is then a no-op.
				if (myLocationIntent != null) {
					mLocationMgr.removeUpdates(myLocationIntent);
				}
				break;
			}
			return false;
		}
	});

	public GeolocationManager() {

		mLocationMgr = (LocationManager) VippieApplication.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		listeners = new LinkedList<IGeolocationListener>();

		criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// Filled by sendLocationToAddress and cleared in release.
		addresses = new CopyOnWriteArrayList<String>();
		VippieApplication.getContext().registerReceiver(this,
				new IntentFilter(intentName));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = (Location) intent.getExtras().get(
				LocationManager.KEY_LOCATION_CHANGED);
		// The fix has come, so the pending timeout is dropped and the cleanup runs now rather than
		// after 15 s.
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
		onLocationReceived(location);

	}

	public void requestForLocation(int accuracy) {
		// The best provider is only logged, and the request below always uses NETWORK_PROVIDER.
		Log.d("Geolocation Provider = " + mLocationMgr
				.getBestProvider(criteria, true));
		Intent intent = new Intent(intentName);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
		// updated rather than duplicated.
		myLocationIntent = PendingIntent.getBroadcast(
				VippieApplication.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mLocationMgr.requestSingleUpdate(
                LocationManager.NETWORK_PROVIDER, myLocationIntent);
		// Removing before resending restarts the 15 s timeout on every call.
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		mHandler.sendEmptyMessageDelayed(MSG_REMOVE_GPS_REQUEST, GPS_TIMEOUT);
	}

	public Location getLastKnownLocation(String provider) {
		return mLocationMgr.getLastKnownLocation(provider);
	}

	public void addListener(IGeolocationListener listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(IGeolocationListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private CopyOnWriteArrayList<String> addresses;

	public void sendLocationToAddress(String address) {
		addresses.add(address);
		this.requestForLocation(100);
	}

	/**
	 * The cleanup is posted rather than run inline. unregisterReceiver throws
	 * IllegalArgumentException on a second call, so call this at most once.
	 */
	public void release() {
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);

		listeners.clear();
		addresses.clear();
		VippieApplication.getContext().unregisterReceiver(this);
	}

	private void onLocationReceived(Location location) {
		Log.d("Geolocation onLocationReceived:" + location);
		if (listeners != null) {
			for (IGeolocationListener listener : listeners) {
				listener.onLocationReceived(location);
			}
		}
	}

	public static String buildLocationMessage(JSONArray msgBuilder)
			throws UnsupportedEncodingException {
		// NO_WRAP keeps the Base64 on a single line, so the message holds no newlines.
		String encodedMsg = Base64.encodeToString(msgBuilder.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		String stringToSend = LocationMessagePREFIX + encodedMsg + "']";
		return stringToSend;
	}

	public static Object[] parseLocationMessage(String msg) throws JSONException {
		List<VippieMark> vippieMarkers = new LinkedList<VippieMark>();
		float zoom = 0;
		// Input without the prefix gives an empty list and zoom 0.
		if (msg.startsWith(LocationMessagePREFIX)) {
			// Example: "~[LOC J:'abc']" has length 14, and with the 9-character prefix
			// substring(9, 12) gives "abc".
			String subMsg = msg.substring(LocationMessagePREFIX.length(),
					msg.length() - 2);
			String decodedMap = new String(Base64.decode(subMsg, Base64.NO_WRAP));
			Log.d("xxxA Map is " + decodedMap);
			JSONArray jarray = new JSONArray(decodedMap);
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jresponse = jarray.getJSONObject(i);
				// An object with "z" is the zoom entry. Every other object is a marker that must
				// have "lo" and "la", or getDouble throws JSONException, and "d" is optional text.
				if (jresponse.has("z")) {
					zoom = (float) jresponse.getDouble("z");

				} else {
					String messageText = "";
					if (jresponse.has("d")) {
						messageText = jresponse.getString("d");
					}
					
					vippieMarkers.add(new VippieMark(jresponse.getDouble("lo"),
							jresponse.getDouble("la"), messageText));

				}
			}

		}

		// Index 0 holds the List of VippieMark and index 1 holds the zoom boxed as a Float, so
		// callers must cast both.
		return new Object[] { vippieMarkers, zoom };
	}

	/**
	 * Two markers give [m1, m2, {"z": zoom}], with user, name and address repeated in every marker
	 * object. JSONObject.put throws for a NaN or infinite double, and that makes this method
	 * return null.
	 */
	public static JSONArray createLocationInJsonFormat(List<VippieMark> markerList, float zoom, String user, String name, String address) {
		JSONArray jarray = new JSONArray();

		try {
			for (VippieMark myMarker : markerList) {
				JSONObject jmarker = new JSONObject();
				jmarker.put("la", myMarker.getLatitude());
				jmarker.put("lo", myMarker.getLongitude());
				jmarker.put("d", myMarker.getText());
				jmarker.put("u", user);
				jmarker.put("n", name);
				jmarker.put("a", address);
				jarray.put(jmarker);
			}
			JSONObject jzoom = new JSONObject();
			jzoom.put("z", zoom);
			jarray.put(jzoom);

		} catch (JSONException e) {
			Log.e("Error when creatin JSONArray from location markers", e);
			return null;
		}
		Log.d("LocationMessage in JSON FORAMT = " + jarray.toString());
		return jarray;
	}

}
