package unique.packagename.sip;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class PhoneNumber {
    /**
     * Numbers that already start with one of these are returned by normalizeAndAddPlus without an
     * added +.
     */
    private final static String[] skipChars = new String[] { "+", "*", "00" };
    private static String sDefaultPrefix;

    /**
     * Normalize phone number and add +.
     *
     * @param unformated
     *            unformatted not normalized phone number
     * @return normalized phone number with + sign
     */
    public static String normalizeAndAddPlus(String unformated) {
        final String number = normalize(unformated);
        // normalize returns null, empty or blank input unchanged, so only null skips the + here.
        if (number != null) {
            for (String str : skipChars) {
                if (number.startsWith(str)) {
                    return number;
                }
            }

            return "+" + number;
        }

        return number;
    }

    /**
     * Normalize phone number. This removes invalid characters from the number
     *
     * @param unformated
     *            unformatted not normalized phone number
     * @return normalized phone number string
     */
    public static String normalize(String unformated) {
        if (!StringUtils.isNullOrEmptyWhenTrimmed(unformated)) {
            // Example: "+48 (12) 345-67#" becomes "+481234567#".
            StringBuffer number = new StringBuffer(removeIllegalCharacters(unformated));

            if (number.length() > 0) {
                // Example: "00123" loses one 0 in each pass and becomes "123". "0123" loses its 0
                // in the first pass, then gets the default prefix in the second.
                final char prefixFirst = checkFirstCharacterFirstPass(number);
                if (prefixFirst == '0') {
                    // if number started with 0 check second character again as it may have
                    // been removed and it might be * now
                    //
                    if (number.length() > 0) {
                        checkFirstCharacterSecondPass(number);
                    }
                }
            }

            // Remove * from the end of number
            if (number.length() > 0) {
                checkLastCharacter(number);
            }
            unformated = number.toString();
        }
        return unformated;
    }

    /**
     * Remove all illegal characters from a number string
     *
     * @return normalized number
     */
    private static String removeIllegalCharacters(String number) {
        final char[] allowedPrefix = new char[] { '+', '*' };
        final char[] allowedSuffix = new char[] { '#' };

        Character prefixFirst = null;
        Character prefixLast = null;
        if (number.length() > 0) {
            prefixFirst = number.charAt(0);
            if (number.length() > 1) {
                prefixLast = number.charAt(number.length() - 1);
            }
        }

        // \D also strips +, * and #. They come back only as the saved first or last character.
        number = number.replaceAll("\\D", "");
        StringBuffer ret = new StringBuffer(number.length() + 2);
        // Only a leading + or * and a trailing # survive. A one-character input never keeps a
        // suffix, because prefixLast stays null.
        if (prefixFirst != null && contains(prefixFirst, allowedPrefix)) {
            ret.append(prefixFirst.charValue());
        }
        ret.append(number);
        if (prefixLast != null && contains(prefixLast, allowedSuffix)) {
            ret.append(prefixLast.charValue());
        }
        return ret.toString();
    }

    private static boolean contains(char c, char[] array) {
        boolean ret = false;
        for (int j = 0; j < array.length; j++) {
            if (c == array[j]) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Remove some arbitrary rules first, this would change the
     * first character on some numbers.
     * @param number StringBuffer
     * @return the original first character
     */
    private static char checkFirstCharacterFirstPass(StringBuffer number) {
        final char prefixFirst = number.charAt(0);
        switch (prefixFirst) {
            case '+':
                // remove +
                number.deleteCharAt(0);
                break;
            case '0':
                // remove leading 0
                number.deleteCharAt(0);
                break;
            case '*':
            // Numbers starting with * or 9 pass through unchanged.
            case '9':
                // Here is the arbitrary rule
                break;
            default:
                // if we did not start with any of the special character assume that
                // number is on the region and add region prefix
                number.insert(0, getDefaultPrefix());
        }

        return prefixFirst;
    }

    private static char checkFirstCharacterSecondPass(StringBuffer number) {
        final char prefixFirst = number.charAt(0);

        switch (prefixFirst) {
            case '*':
                // Do nothing
                break;
            case '0':
                // remove leading 0
                number.deleteCharAt(0);
                break;
            default:
                // if we did not start with any of the special character assume that
                // number is on the region and add region prefix
                number.insert(0, getDefaultPrefix());
        }

        return prefixFirst;
    }

    private static char checkLastCharacter(StringBuffer number) {
        final int lastIndex = number.length() - 1;
        // Only one trailing * is removed: "12**" becomes "12*".
        final char prefixLast = number.charAt(lastIndex);
        switch (prefixLast) {
            case '*':
                // remove last *
                number.deleteCharAt(lastIndex);
                break;
        }

        return prefixLast;
    }

    /**
     * Set default prefix to be used during number normalization.
     */
    public static void setDefaultPrefix(final String defaultPrefix) {
        sDefaultPrefix = defaultPrefix;
    }

    private static String getDefaultPrefix() {
        // A prefix set through setDefaultPrefix takes precedence. Setting null falls back to the
        // settings value.
        return sDefaultPrefix != null ? sDefaultPrefix : VippieApplication.getSettings().getMSISDNPrefix();
    }
}
