/*
 * Turns user-entered or stored phone strings into a canonical form, a country code followed by
 * digits with no plus. Normalization strips everything except digits, star and hash, keeping a
 * single leading plus. International prefixes are then removed, or the given country code is
 * added; Brazil has its own rule that also drops a leading two-digit area code. Strings that look
 * like account IDs are passed through unchanged. Formatting and lookup helpers rebuild a
 * "+"-prefixed number and hand it to libphonenumber's shared PhoneNumberUtil for parsing,
 * formatting and region or country-code lookup.
 */
package unique.packagename.sip;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class PhoneNumberVippie {
    public static String BRASIL_CC = "55";
    /**
     * Two-digit codes that startsWithBrasilOperatorCode matches after a leading 0 has been removed
     * in the Brazil rule.
     */
    private static String[] brasilOperators = { "12", "13", "14", "15", "16", "17", "18", "19", "21", "23", "24", "25", "26", "27", "28", "29", "31", "32",
            "34", "35", "36", "38", "41", "42", "43", "45", "46", "47", "48", "49", "51", "52", "53", "54", "56", "57", "58", "61", "62", "63", "64", "65",
            "67", "69", "71", "72", "75", "81", "84", "85", "89", "91", "95", "96", "98" };

    private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static String normalizeNumber(String raw) {
        if (isVippieId(raw))
            return raw;
        return normalizeNumber(raw, VippieApplication.getSettings().getCoutryCode());
    }

    private static boolean isVippieId(String raw) {
        // A string counts as an ID when it starts with a letter but not with "int" followed by
        // seven digits. For example, "alice" passes through unchanged, while "int1234567x" is
        // normalized as a number.
        return !TextUtils.isEmpty(raw) && (raw.matches("\\A[A-Za-z].*") && !raw.matches("\\Aint[0-9]{7}.*"));
    }

    /**
     * Normalize phone number using given country code
     *
     * @param raw
     *            Not normalized raw number
     * @param countryCode
     *            country calling code
     *
     * @return normalized phone number
     */
    public static String normalizeNumber(String raw, final String countryCode) {
        // A null raw yields "" instead of null. countryCode must be non-null, since equals is
        // called on it.
        if (raw != null) {
            String normalized = normalize(raw);
            if (countryCode.equals(BRASIL_CC)) {
                    normalized = vippieParseBrasil(normalized, countryCode);
            } else {
                normalized = vippieParseStandard(normalized, countryCode);
            }
            return normalized;
        }

        return "";
    }

    public static String getRawNumber(String number, String countryCode) {
        // The prefixes are removed in sequence, not as alternatives. For example, with
        // "+5511987654321" and code "55": the "+" is dropped, then "55" is removed, leaving
        // "11987654321".
        if (number.startsWith("+")) { // +55...
            number = number.substring(1);
        }
        if (number.startsWith("00")) { // 0055...
            number = number.substring(2);
        }
        if (number.startsWith("011")) { // 01155...
            number = number.substring(3);
        }
        if (number.startsWith("0")) { // 055...
            number = countryCode + number.substring(1);
        }
        if (number.startsWith(countryCode)) { // 55...
            // replaceFirst treats the country code as a regex; for plain digits this removes
            // exactly the leading code.
            number = number.replaceFirst(countryCode, "");
        }
        return number;
    }

    /**
     * Any plus anywhere in the input becomes a single leading plus. For example, "+44 (20)
     * 7946-0000" becomes "+442079460000", and "(020) 7946" becomes "0207946".
     */
    public static String normalize(String number) {
        String numStg = number;
        if (numStg.contains("+")) {
            numStg = "+" + number.replaceAll("[^0-9*#]", "");
        } else {
            numStg = number.replaceAll("[^0-9*#]", "");
        }
        return numStg;
    }

    /**
     * Numbers containing "*" are returned as they are. Otherwise the first matching rule applies,
     * so "000" must be tested before "00". For example, with code "44": "+4420" becomes "4420",
     * "00120" becomes "120", "020" becomes "4420", and "20" becomes "4420".
     */
    public static String vippieParseStandard(String normalized, final String countryCode) {
        String result = normalized;
        // dialed by the user or saved by the user
        if (!result.contains("*")) {
            if (result.startsWith("+")) {
                result = result.substring(1);
            } else if (result.startsWith("000")) {// 000...
                result = result.substring(3);
            } else if (result.startsWith("00")) {// 00...
                result = result.substring(2);
            } else if (result.startsWith("011")) {// 01155...
                result = result.substring(3);
            } else if (result.startsWith("0")) {// 055...
                result = countryCode + result.substring(1);
            } else if (!result.startsWith(countryCode)) {
                result = countryCode + result;
            }
        }
        return result;
    }

    /**
     * Unlike the standard rule, "*" is not skipped. For example, "02133334444" loses the 0 to give
     * "2133334444". "21" is in the operator list, so it is cut to "33334444", and the result is
     * "5533334444".
     */
    protected static String vippieParseBrasil(String normalized, final String countryCode) {
            String result = normalized;
            if (result.startsWith("+")) { // +55...
                result = result.substring(1);
            } else if (result.startsWith("00")) { // 0055...
                result = result.substring(2);
            } else if (result.startsWith("0")) { // 055...
                result = result.substring(1);
                if (startsWithBrasilOperatorCode(result)) { // 021...
                    result = result.substring(2);
                }
                result = countryCode + result;
            } else if (!result.startsWith(countryCode)) { // 21...
                result = countryCode + result;
            }

            return result;
        }

    protected static boolean startsWithBrasilOperatorCode(String result) {
        boolean foundBrasilOperator = false;
        for (String operator : brasilOperators) { // 0xx... operators
            if (result.startsWith(operator)) {
                foundBrasilOperator = true;
                break;
            }
        }
        return foundBrasilOperator;
    }


    /**
     * Always returns newPrefix followed by the standard-rule result. For example, "020 7946" with
     * prefix "44" and new prefix "+" gives "+4420 7946" with spaces removed, i.e. "+44207946".
     */
    public static String normalizePrefix(String number, String countryPrefix, String newPrefix) {
        String normalizedPhoneNumber = normalize(number);
        if (normalizedPhoneNumber.startsWith(countryPrefix)) {
            normalizedPhoneNumber = newPrefix + vippieParseStandard(normalizedPhoneNumber, countryPrefix);
        } else {
            normalizedPhoneNumber = newPrefix + vippieParseStandard(normalizedPhoneNumber, countryPrefix);
        }
        return normalizedPhoneNumber;
    }

    public static boolean isMobileNumberValid(String number) {
        boolean valid;
        try {
            // An empty default region means parsing succeeds only for numbers carrying their own
            // "+" country code; anything else lands in the catch and yields false.
            Phonenumber.PhoneNumber isoNumber = phoneNumberUtil.parse(number, "");
            valid = phoneNumberUtil.isValidNumber(isoNumber);
            if (number.matches("[0-9*#+() -]*")) {
                valid = true;
            }
        } catch (NumberParseException e) {
            valid = false;
        }
        return valid;
    }

    public static String formatNumber(String number, String currentCountryCode) {
        // Empty numbers and numbers containing "*" are returned unchanged, as is any number that
        // fails to parse.
        if (!TextUtils.isEmpty(number) && !number.contains("*")) {
        try {
            String prefix = getPrefix(number);
            // With no international prefix, the local country code is added, the number is
            // formatted, and the "+" and country code are cut off. INTERNATIONAL format is used
            // for codes shorter than four characters and E164 otherwise. For example, with code
            // "44", "+44 20 7946 0000" is cut at index 3, keeping " 20 7946 0000".
            if (prefix.isEmpty()) {
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(normalizePrefix(number, currentCountryCode, "+"), "");
                if (currentCountryCode.length() < 4) {
                    number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(currentCountryCode.length() + 1);
                } else {
                    number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164).substring(currentCountryCode.length() + 1);
                }
            } else {
                // With a prefix present, the number is rebuilt with "+", formatted
                // internationally, and the "+" is swapped back for the caller's own prefix ("+",
                // "00" or "011").
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(normalizePrefix(number, "", "+"), "PL");
                    number = prefix + phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(1).replace("*", "");
                }
        } catch (NumberParseException e) {
            Log.w("PhoneNumberVippie falied parsing number:" + e.getMessage());
            }
        }
        return number;
    }

    public static String getIsoFromNumber(String number, String currentCountryCode) {
        number = normalizePrefix(number, currentCountryCode, "+");
        String result = null;
        try {
            // If no region matches, the country code's main region is used; any failure leaves the
            // result null.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number + "00", "");
            result = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
            Log.d("PhoneNumberVippie countryCode " + phoneNumber.toString() + " iso " + result);
            if (result == null) {
                result = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
                Log.d("PhoneNumberVippie iso from CountryCode" + result);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getNationalNumber(String number) {
        // Returns the "+"-prefixed normalized string when parsing fails.
        number = normalizePrefix(number, "", "+");
        String nationalNumber = number;
        try {
            final long natNumber = phoneNumberUtil.parse(number, "").getNationalNumber();
            Log.d("PhoneNumberVippie nationalNUmber " + natNumber);
            nationalNumber = String.valueOf(natNumber);
        } catch (Exception e) {
        }
        return nationalNumber;
    }

    /**
     * Returns null unless the number starts with "+", "00" or "011" and parses successfully.
     */
    public static String getCountryCodeFromNumber(String number) {
        String countryCode = null;
        try {
            String prefix = getPrefix(number);
            if (!prefix.isEmpty()) {
                number = normalizePrefix(number, "", "+");
                final int strCountryCode = phoneNumberUtil.parse(number, "").getCountryCode();
                Log.d("PhoneNumberVippie countryCode " + strCountryCode);
                countryCode = String.valueOf(strCountryCode);
            }
        } catch (Exception e) {
        }
        return countryCode;
    }

    /**
     * "00" is tested before "011", and both need a leading "0"; anything else gives "".
     */
    public static String getPrefix(String number) {
        String prefix = "";
        if (number.startsWith("+")) {
            prefix = "+";
        } else if (number.startsWith("00")) {
            prefix = "00";
        } else if (number.startsWith("011")) {
            prefix = "011";
        }
        return prefix;
    }
}
