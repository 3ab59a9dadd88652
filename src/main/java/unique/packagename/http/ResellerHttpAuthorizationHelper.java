package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unique.packagename.VippieApplication;

/**
 * A helper class dedicated to getting user credentials which will be used for Reseller Http operations. For example
 * credential information for authorization Basic (in http header).
 *
 */
public class ResellerHttpAuthorizationHelper {

	public static String getHashedPassword() {
		return getSHA1HashedString(VippieApplication.getSettings().getPassword());
	}
	
	/**
	 * Gets reseller authorization string.
	 *
	 * @return the reseller authorization {@link String}
	 */
	public static String getResellerAuthorizationString() {
		String username = VippieApplication.getSettings().getUserName();
		String password = VippieApplication.getSettings().getPassword();
		// Yields "user:" followed by the 40-character lowercase hex SHA-1 of the password.
		return username + ":" + getSHA1HashedString(password);
	}
	
	/**
	 * Gets the SHA1 hashed string.
	 *
	 * @param param the {@link String} to generate the hash out from
	 * @return the lowercase hex SHA1 hashed {@link String}, or empty on failure
	 */
	public static String getSHA1HashedString(String param) {
		// Stays empty if SHA-1 or UTF-8 is unavailable. A null param is not caught.
		String sha1 = "";
		
		MessageDigest md;
		
		try {			
			md = MessageDigest.getInstance("SHA-1");			
			// Fixed UTF-8 so the hash does not depend on the platform charset.
			byte[] data = param.getBytes("UTF-8"); 
			byte[] hash = md.digest(data);
	        StringBuffer stringBuffer = new StringBuffer();
	        for (byte b : hash) {
	        	// %02X pads each byte to two digits, so byte 0x0a gives "0A"; the result is
	        	// lowercased below.
	        	stringBuffer.append(String.format("%02X", b));
	        }

	        sha1 = stringBuffer.toString();
	        sha1 = sha1.toLowerCase();			
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		
		return sha1;
	}

	public static String getDialerUserAgent() {
		return "null;and;" + VippieApplication.getAppVersion();
	}
}
