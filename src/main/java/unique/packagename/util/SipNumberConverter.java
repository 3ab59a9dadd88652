/*
 * Normalises SIP numbers and display names by cutting off the first matching entry of
 * VersionManager.PREFIXES_TO_TRUNCATE. It also reports whether a number starts with "00". Null or
 * empty input is returned unchanged, or gives false.
 */
package unique.packagename.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class SipNumberConverter {

    public static String truncatePrefixesFromNumber(@Nullable String number) {

        if (!TextUtils.isEmpty(number)) {
            // Only the first prefix that matches is removed, because the loop stops after one cut.
            for (String prefix : VersionManager.PREFIXES_TO_TRUNCATE) {
                if (number.startsWith(prefix)) {
                    number = number.substring(prefix.length());
                    break;
                }
            }
        }
        return number;
    }

    /**
     * Returns true only for a non-empty number that starts with "00".
     */
    public static boolean isExternal(@Nullable String number) {
        boolean result = false;
        String domainName = null;

        if (!TextUtils.isEmpty(number)) {
            if (!TextUtils.isEmpty("00")) {
                domainName = "00";
                result = number.startsWith("00");

            } else if (!TextUtils.isEmpty("")) {
                domainName = "";
                if (!number.startsWith(domainName)) {
                    result = true;
                }
            }
        }

        return result;
    }


    public static String truncatePrefixesFromDisplayName(String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            for (String prefix : VersionManager.PREFIXES_TO_TRUNCATE) {
                if (displayName.startsWith(prefix)) {

                    // A name that starts with "00" gets "+" in place of the matched prefix, while
                    // other names simply lose it.
                    if (displayName.startsWith("00")) {
                        displayName = "+" + displayName.substring(prefix.length());
                    } else {
                        displayName = displayName.substring(prefix.length());
                    }
                    return displayName;
                }
            }

            // When no prefix matches, an all-digit name gets "+" added, so "48123" becomes
            // "+48123".
            if (displayName.matches("\\d+")) {
                displayName = "+" + displayName;
            }
        }
        return displayName;
    }

}
