/*
 * Recognises location messages and fills a location event from them. matchTo tests a history JSON
 * item and matchBodyTo a raw SIP body; then parseBody matches LOC_PATTERN, decodes the Base64
 * payload into a JSON array of markers and copies their fields into data columns. It then takes
 * the reply id from the metadata block and returns what follows it as the message text.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;

/**
 * Reads "~[LOC J:'<Base64 of [{la,lo,d,n,u,a},{z}]>']" with the optional metadata JSON after it:
 * data1 longitude, data2 latitude, data3 zoom, data4 text, data5 place name, data6 place URL,
 * data7 address.
 */
public class LocationDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String TAG = "LocationDataParser";

	/**
	 * Groups: 1 the Base64 payload, 2 metadata JSON, 3 the rest.
	 */
	private static final Pattern LOC_PATTERN = Pattern.compile(
			Pattern.quote(LocationEventData.LocationMessagePREFIX) + "([^']*)'\\](\\{.*\\})?(.*)", Pattern.DOTALL);

	public LocationDataParser() {
	}

	@Override
	public boolean matchTo(JSONObject json, boolean firstSync) {
		// A history body passes with the prefix anywhere in it, while matchBodyTo below needs the
		// body to begin with it.
		return json.optString(KEY_MESSAGE_BODY).contains(LocationEventData.LocationMessagePREFIX);
	}

	@Override
	public boolean matchBodyTo(String body, boolean firstSync) {
		return body.startsWith(LocationEventData.LocationMessagePREFIX);
	}

	@Override
	public String parseBody(EventData eventData, String body, SipUri from, boolean firstSync) {
		Matcher matcher = LOC_PATTERN.matcher(body);
		if (!matcher.find()) {
			// Without a match the body comes back unchanged and the subtype stays as it was.
			return body;
		}
		// The subtype is set before decoding, so a payload that fails to decode still yields a
		// subtype 1 event.
		eventData.setSubtype(1);
		try {
			// Base64.decode throws IllegalArgumentException on bad input, which the catch below
			// takes.
			JSONArray markers = new JSONArray(new String(Base64.decode(matcher.group(1), Base64.NO_WRAP), "UTF-8"));
			for (int i = 0; i < markers.length(); i++) {
				JSONObject marker = markers.getJSONObject(i);
				// The marker carrying "z" gives only the zoom; every other marker writes the
				// coordinate and place fields.
				if (marker.has("z")) {
					eventData.setDataNoEmpty("data3", marker.optString("z"));
				} else {
					eventData.setDataNoEmpty("data1", marker.optString("lo"))
							.setDataNoEmpty("data2", marker.optString("la"))
							.setDataNoEmpty("data4", marker.optString("d"))
							.setDataNoEmpty("data5", marker.optString("n"))
							.setDataNoEmpty("data6", marker.optString("u"))
							.setDataNoEmpty("data7", marker.optString("a"));
				}
			}
		} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
			// Fields written before the failure stay set, and parsing goes on to the metadata and
			// text.
			Log.e(TAG, "Cannot parse location from:" + body, e);
		}
		String replayId = parseConfirmtionReplayJsonInBody(matcher.group(2));
		if (!TextUtils.isEmpty(replayId)) {
			eventData.setConfIdReplay(replayId);
		}
		// For "~[LOC J:'abc']{...}hi" this returns "hi"; with no text after the closing bracket it
		// is empty.
		return matcher.group(3);
	}
}
