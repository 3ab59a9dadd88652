package unique.packagename.features.player.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

/**
 * Plays the voicemail greeting from the web API, which serves it only to its user: the request
 * carries the user's credentials (HTTP Basic), as the API's other user requests do.
 */
public class AudioPlayerVippieAuthForGreetingManager extends AudioPlayer {

	public AudioPlayerVippieAuthForGreetingManager(Activity activity) {
		super(activity);
	}

	@Override
	protected Map<String, String> getHeaders() {
		Settings settings = VippieApplication.getSettings();
		String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
