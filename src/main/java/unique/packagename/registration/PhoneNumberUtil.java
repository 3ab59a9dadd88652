/*
 * Finds the country of an international phone number by matching its leading digits against a
 * string-array resource of country entries, and normalizes raw numbers for registration.
 * getCountryForNumber strips the international prefix, and getCountryInfoForNumber narrows the
 * candidate entries digit by digit and wraps the survivors in Country objects. The getters and
 * getCountryForNumberWithDefault then pick from those objects. The resource array is loaded into
 * mEntries on first use and reused by the instance, while the static helpers never touch instance
 * state.
 */
package unique.packagename.registration;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class PhoneNumberUtil {
	private static final String ITALY_CC = "39";
	private static final String NORWAY_CC = "47";
	private static final String KAZAKHSTAN_CC = "7";
	private static String PHONE_NUMBER_PATTERN = "^[0-9\\-#\\+\\*\\(\\)]+$";
	public static final String PHONE_NB_WITHOUT_CC = "phone_nb_without_country_code";
	
	public static final int MAX_COUNTRY_CODE__LENGTH = 4;
	private String[] mEntries;
	private Context mContext;

	/**
	 * Country codes that normalizeRawNumberForRegistration keeps at the front of the number
	 * instead of stripping.
	 */
	private static List<String> mSpecificCC = Arrays.asList(
			KAZAKHSTAN_CC, // kz, +7
			NORWAY_CC,     // no, +47
			ITALY_CC       // it, +39
			);
	
	public PhoneNumberUtil(Context context) {
		mContext = context;
	}

	public int getCountryCodeForNumber(String number) {
		Country[] countries = getCountryForNumber(number);
		return arrayIsNotNullOrEmpty(countries) ? countries[0].getCountryCode() : 0;
	}

	private boolean arrayIsNotNullOrEmpty(Country[] countries) {
		return countries != null && countries.length > 0;
	}

	public String getCountryIsoForNumber(String number) {
		Country[] countries = getCountryForNumber(number);
		return arrayIsNotNullOrEmpty(countries) ? countries[0].getIso() : "";
	}

	public String getCountryNameForNumber(String number) {
		Country[] countries = getCountryForNumber(number);
		return arrayIsNotNullOrEmpty(countries) ? countries[0].getName() : "";
	}

	public Country getCountryForNumberWithDefault(String number,
			String defaultCountry) {
		Country[] countries = getCountryForNumber(number);
		Country country = null;
		// An entry whose whole raw string equals defaultCountry, ignoring case, wins; otherwise
		// the first candidate is used, and null comes back when there is no candidate.
		if (!StringUtils.isNullOrEmpty(defaultCountry)) {
			for (int i = 0; country == null
					&& countries != null && i < countries.length; i++) {
				if (countries[i].getRawCountryString().equalsIgnoreCase(
						defaultCountry)) {
					country = countries[i];
				}
			}
		}

		if (country == null && countries != null && countries.length > 0) {
			country = countries[0];
		}

		return country;
	}

	public Country[] getCountryForNumber(String phoneNumber) {
		Country[] countries = null;
		// Numbers shorter than five characters, or without a leading +, 00 or 011, give null
		// rather than an empty array.
		if (phoneNumber.length() >= MAX_COUNTRY_CODE__LENGTH + 1) {
			if (phoneNumber.startsWith("+")) {
				countries = getCountryInfoForNumber(phoneNumber.substring(1));
			} else if (phoneNumber.startsWith("00")) {
				countries = getCountryInfoForNumber(phoneNumber.substring(2));
			} else if (phoneNumber.startsWith("011")) {
				countries = getCountryInfoForNumber(phoneNumber.substring(3));
			}
		}

		return countries;
	}

	private Country[] getCountryInfoForNumber(String number) {
		assert(number.length() > 5);
		
		String subNumber = number.substring(0, 3);
		StringBuilder sb = new StringBuilder();
		int numericValue = Character.getNumericValue(subNumber.charAt(0));
		sb.append(numericValue);

		List<String> countries = getMatchingCountriesForCC(numericValue);
		// Narrowing stops once at most one candidate is left, after three digits, or when a longer
		// prefix matches nothing. Example: for 4712345678, the digit 4 matches every entry
		// containing +4, 47 narrows the list to entries containing +47, and if 471 matches none
		// the +47 list is kept.
		for (int i = 1; i < subNumber.length() && countries.size() > 1; ++i) {
			List<String> matchingCountries = new ArrayList<String>();
			int digit = Character.getNumericValue(subNumber.charAt(i));
			// getNumericValue returns -1 for a character with no numeric value, which ends the
			// narrowing with the current candidates.
			if (digit < 0) {
				break;
			}
			sb.append(digit);
			matchingCountries = getMatchingCountriesForCC(Integer.parseInt(sb
					.toString()));
			if (matchingCountries.size() > 0) {
				countries = matchingCountries;
			} else {
				break;
			}
		}

		Country[] array = new Country[countries.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = new Country(countries.get(i));
		}

		return array;
	}

	private ArrayList<String> getMatchingCountriesForCC(int code) {
		ArrayList<String> countries = new ArrayList<String>();

		if (mEntries == null) {
			mEntries = mContext.getResources().getStringArray(R.array.countries_list);
		}
		
		for (int i = 0; i < mEntries.length; ++i) {
			// This is a plain substring test, so +4 also matches +47 or +420; that is why
			// narrowing goes on with longer prefixes.
			if (mEntries[i].contains("+" + code))
				countries.add(mEntries[i]);
		}

		return countries;
	}

	public class Country {
		private String rawCountryString;
		private String name;
		private int countryCode;
		private String prefix;
		private static final String CC_START_PATTERN = "(+";

		/**
		 * Expects an entry shaped like Name (+CC) (XX). The name is the text before "(+", the code
		 * is parsed from between "(+" and the next ")", and prefix keeps the trimmed rest.
		 */
		public Country(String rawCountryString) {
			this.rawCountryString = rawCountryString;
			int start = rawCountryString.indexOf(CC_START_PATTERN);
			int end = rawCountryString.indexOf(")", start);
			this.name = rawCountryString.substring(0, start).trim();
			this.countryCode = Integer.parseInt(rawCountryString.substring(
					start + CC_START_PATTERN.length(), end));
			this.prefix = rawCountryString.substring(end + 1).trim();
		}

		public Country(String name, int countryCode, String prefix) {
			this.name = name;
			this.countryCode = countryCode;
			this.prefix = prefix;
		}

		public String getName() {
			return name;
		}

		public int getCountryCode() {
			return countryCode;
		}

		public String getRawCountryString() {
			return rawCountryString;
		}

		public String getIso() {
			// Drops the first and last character of prefix, so "(XX)" yields XX.
			String tmp = prefix.substring("(".length());
			return tmp.substring(0, tmp.length() - ")".length());
		}

		@Override
		public String toString() {
			return "Country [name=" + name + ", countryCode=" + countryCode
					+ ", prefix=" + prefix + "]";
		}
	}

	/**
	 * Accepts only digits and the characters - # + * ( ), with at least one character, so an empty
	 * string fails.
	 */
	public static boolean isPhoneNumber(String string) {
		return Pattern.matches(PHONE_NUMBER_PATTERN, string);
	}
	
	public static String normalizeRawNumberForRegistration(String rawNumber, String countryCode) {
		String normal = prepareNumberForRegistration(rawNumber, countryCode);
		// Example with code 44: "0 20 1234" becomes digits 0201234, and its leading 0 turns into
		// 44, giving 44201234, which is then stripped to 201234. With code 39 the leading 39
		// stays, because 39 is in mSpecificCC.
		if (normal.startsWith(countryCode) && !isSpecificCC(countryCode)) {
			normal = normal.replaceFirst(countryCode, "");
		}
		return normal;
	}	
	
	private static String prepareNumberForRegistration(String rawNumber, String countryCode) {
		String normalizedNumber = rawNumber.replaceAll("\\D", "");
		if (normalizedNumber.startsWith("+")) {
			normalizedNumber = normalizedNumber.substring("+".length());
		} else if (normalizedNumber.startsWith("00")) {
			normalizedNumber = normalizedNumber.substring("00".length());
		} else if (normalizedNumber.startsWith("011")) {
			normalizedNumber = normalizedNumber.substring("011".length());
		} else if (normalizedNumber.startsWith("0")) {
			normalizedNumber = countryCode + normalizedNumber.substring("0".length());
		}
		
		return normalizedNumber;
	}	
	
	private static boolean isSpecificCC(String ccToExamine) {
		boolean result = false;
		for (String cc : mSpecificCC) {
			if (cc.equals(ccToExamine)) { 
				result = true;
				break;
			}
		}
		return result;
	}

}
