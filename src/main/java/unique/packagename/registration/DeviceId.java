/*
 * Builds one stable identifier for the device and formats it like a SIP instance UUID. A raw ID
 * comes from a fallback chain: ANDROID_ID first, then the telephony device ID, hardware serial,
 * build ID, ANDROID_ID again, and finally a random value kept in shared preferences. The raw ID is
 * salted with a fixed suffix, hashed with MD5 and split by dashes. The formatted result is cached
 * in a static field, so the chain runs once per process while that cache holds.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvatra.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class DeviceId {
	private static final String UDID_RANDOM = "random_udid";
	private static final String UDID_PREFS = "pref.udid.random";

	private static final int MODEL_LENGTH = 4;
	private static String sDeviceId;

	private static String getDeviceId() {
		return StringUtils.md5(generateUDID(VippieApplication.getContext()) + "CC Phone");		
	}

	/**
	 * 8bd8ad38-8aa7-4274-0ed2-6449d1027958
	 */
	public static String getDeviceIdSipInstanceLikeFormat() {
		if (sDeviceId == null) {
			String deviceId = getDeviceId();
			StringBuilder sb = new StringBuilder(deviceId);

			// Each insert shifts later positions by one, so offsets 8, 13, 18 and 23 give groups
			// of 8-4-4-4-12 characters, and a 32-character hex digest becomes 36 characters.
			sb.insert(8, "-");
			sb.insert(13, "-");
			sb.insert(18, "-");
			sb.insert(23, "-");
			sDeviceId = sb.toString();
		}

		return sDeviceId;
	}

	private static String generateUDID(Context context) {
		String udid = generateUdidProperWay(context);
		if (isBadUDID(udid)) {
			udid = generateVippieRegistrationLikeUdidNew(context);
		}
		return udid;
	}

	private static String generateUdidProperWay(Context context) {
		return Settings.Secure.getString(context
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}	
	
    public static String generateVippieRegistrationLikeUdidNew(Context context) {
    	
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String udid = tm.getDeviceId();
        // A non-null telephony ID is returned as is, without the isBadUDID check that each later
        // fallback must pass.
        if (udid == null) {
            String serial = null;
            // Build.SERIAL is read only on Gingerbread and later; below that serial stays null and
            // isBadUDID rejects it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            	serial = Build.SERIAL;
            }
            
            udid = serial;
            if (isBadUDID(udid)) {
            	udid = Build.ID;
            	if (isBadUDID(udid)) {
            		udid = generateUdidProperWay(context);
            		if (isBadUDID(udid)) {
            			udid = generateRandomUdid(context);
            		}
            	}
            }
        }

        return udid;
    }	
    
	private static String generateRandomUdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(UDID_PREFS,
				Context.MODE_PRIVATE);
		String udid = prefs.getString(UDID_RANDOM, "");
		// A value is generated only when none is stored, then read back on later calls, which
		// keeps the identifier stable across launches. 64 random bits in hex give up to 16 digits,
		// fewer when leading bits are zero.
		if (StringUtils.isNullOrEmpty(udid)) {
			SharedPreferences.Editor editor = prefs.edit();
			SecureRandom random = new SecureRandom();
			udid = new BigInteger(64, random).toString(16);
			editor.putString(UDID_RANDOM, udid);
			editor.commit();
			Log.e("DeviceId : random udid " + udid);
		}

		return udid;
	}

	private static boolean isBadUDID(String udid) {
		// we have to check for hardcoded faulty android_id's encountered in the field
		return ((udid == null) || (udid.equals("9774d56d682e549c")) || (udid.length() < 15));
	}
}
