/*
 * Checks whether a string looks like an email address using Android's built-in address pattern,
 * and exposes the message resource to show when it does not.
 */
package unique.packagename.util;

import android.text.TextUtils;
import android.util.Patterns;

import unique.packagename.R;

public class EmailValidator {
	
	public static final int EMAIL_INVALID = R.string.registration_invalid_email;

	public static final boolean isValidEmail(String email) {
		// avoid null pointer exception
		if (TextUtils.isEmpty(email)) {
			return false;
		} else {
			// return email pattern matcher
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	}
}
