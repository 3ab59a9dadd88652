package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.net.Uri;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

/**
 * Referrals through the refer page (VersionManager.REFER_URL). While no page is configured there
 * are none: invites carry the plain download link.
 */
public class ReferUtil {

	/**
	 * @return the refer page with the inviting user (r) and the invited number (c), or null
	 */
	public static String getReferLink(String contact) {
		if (StringUtils.isNullOrEmpty(VersionManager.REFER_URL)) {
			return null;
		}
		String link = VersionManager.REFER_URL + "?r=" + Uri.encode(VippieApplication.getSettings().getUserName());
		return StringUtils.isNullOrEmpty(contact) ? link : link + "&c=" + Uri.encode(contact);
	}

	/**
	 * Once per installation: tells the refer page that the signed-in user (l) has joined, so the
	 * friend who invited them is credited. Settings.hasReferred remembers that the page took it.
	 */
	public static void checkRefering(Activity activity) {
		final Settings settings = VippieApplication.getSettings();
		if (StringUtils.isNullOrEmpty(VersionManager.REFER_URL) || settings.hasReferred()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
				nvps.add(new BasicNameValuePair("l", settings.getUserName()));
				try {
					if ("200".equals(new FastPostHttp().request(nvps, VersionManager.REFER_URL))) {
						settings.setReferred();
					}
				} catch (Exception e) {
					Log.e("ReferUtil: referral not reported", e);
				}
			}
		}.start();
	}
}
