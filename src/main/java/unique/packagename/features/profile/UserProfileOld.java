/*
 * Holds a profile in memory in the former format. It is built from a JSON object with two-letter
 * keys or from a Parcel, exposed through getters and setters, and written back to a Parcel.
 * Setters record through markEditedIfChanged whether any value really changed, so callers can
 * check isEdited before saving. Birthdays use the "yyyy-MM-dd" pattern, with 1900-01-01 standing
 * for no birthday, and isDateNone tests for that value.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.SafeSimpleDateFormat;

/**
 * Old structure of user profile
 */
@Deprecated
public class UserProfileOld implements Parcelable {

	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Creator<UserProfileOld> CREATOR = new Creator<UserProfileOld>() {

		@Override
		public UserProfileOld[] newArray(int size) {
			return new UserProfileOld[size];
		}

		@Override
		public UserProfileOld createFromParcel(Parcel in) {
			return new UserProfileOld(in);
		}

	};

	public static final String TIMEZONE = "tz";

	public static final String CITY = "ci";

	public static final String COUNTRY = "co";

	public static final String EMAIL = "em";

	public static final String LAST_NAME = "ln";

	public static final String SEX = "sx";

	public static final String FIRST_NAME = "fn";

	public static final String BIRTHDAY = "bd";

	public static final String PHONE_NUMBER = "pn";

	public static final String COUNTRY_CODE = "cc";

	public static final String USERNAME = "un";

	public static final String PASSWORD_SET = "un";

	public static final String SHARE_PHONE = "sp";

	/**
	 * In the JSON "sp" field, this value means the phone is shared; any other integer means
	 * hidden.
	 */
	public static final int PHONE_SHARE = 0x01;

	public static final Boolean PHONE_HIDE = false;

	public static final int TIMEZONE_DEFAULT = 0;

	private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	private static final String BIRTHDAY_NONE = "1900-01-01";

	private String mFirstName = "";

	private String mLastname = "";

	private String mEmail = "";

	private String mCountry = "";
	
	private String mCountryCode = "";

	private String mCity = "";

	private String mSex =   "";

	private int mTimezone = TIMEZONE_DEFAULT;

	private Date mBirthday = null;

	private Boolean mSharePhone = PHONE_HIDE;

	private String mPhoneNumber = "";

	private String mUsername = "";

	private boolean mPasswrodSet = false;

	private static final String SEX_MALE = "m";

	private static final String SEX_FEMALE = "f";

	private static final String SEX_NONE = "";

	/**
	 * Once true, it stays true for the life of the object; it is set by markEditedIfChanged and carried
	 * through the parcel.
	 */
	private boolean mEdited = false;

	public UserProfileOld(JSONObject jsonObject) {
		try {
			// Fields are read in this order. A missing key or wrong type throws JSONException at
			// that point, and the catch then resets the profile.
			mFirstName = jsonObject.getString(FIRST_NAME);
			mLastname = jsonObject.getString(LAST_NAME);
			mEmail = jsonObject.getString(EMAIL);
			mCountry = jsonObject.getString(COUNTRY);
			mCountryCode = jsonObject.getString(COUNTRY_CODE);
			mCity = jsonObject.getString(CITY);
			mSex = jsonObject.getString(SEX);
			mTimezone = jsonObject.getInt(TIMEZONE);
			// A birthday that fails to parse is only logged and replaced by the "no birthday" date.
			// The other fields are still read.
			try {
				mBirthday = parseBirthdayFromJson(jsonObject);
			} catch (ParseException e) {
				e.printStackTrace();
				try {
					mBirthday = parseBirthday(BIRTHDAY_NONE);
				} catch (ParseException e2) {
					e2.printStackTrace();
				}
			}
			// For example, "sp": 1 gives true, while 0 or 2 gives false.
			mSharePhone = (PHONE_SHARE == jsonObject.getInt(SHARE_PHONE)) ? true
					: false;
			mPhoneNumber = jsonObject.getString(PHONE_NUMBER);
			mUsername = jsonObject.getString(USERNAME);
		} catch (JSONException e) {
			e.printStackTrace();
			// Overwrites, for the fields it covers, any values already read before the failing
			// key.
			resetUserProfile();
		}
	}

	public UserProfileOld(Parcel parcel) {
		// The read order must match writeToParcel exactly, since Parcel fields carry no names.
		mFirstName = parcel.readString();
		mLastname = parcel.readString();
		mEmail = parcel.readString();
		mCountry = parcel.readString();
		mCountryCode = parcel.readString();
		mCity = parcel.readString();
		mSex = parcel.readString();
		mTimezone = parcel.readInt();
		// The birthday travels as epoch milliseconds.
		mBirthday = new Date(parcel.readLong());
		mSharePhone = (1 == parcel.readByte()) ? true : false;
		mPhoneNumber = parcel.readString();
		mUsername = parcel.readString();
		// A byte of 1 reads as true; any other value reads as false.
		mEdited = (1 == parcel.readByte()) ? true : false;
	}

	public boolean isEdited(){
		return mEdited;
	}
	
	private Date parseBirthdayFromJson(JSONObject jsonObject) throws ParseException, JSONException {
		String dateStr = jsonObject.getString(BIRTHDAY);
		return parseBirthday(dateStr);
	}
	

	public static Date parseBirthday(String dateStr) throws ParseException {
		Date bday;
		// A new formatter is created on every call.
		SafeSimpleDateFormat sdf = new SafeSimpleDateFormat(BIRTHDAY_FORMAT);
		 // An empty string maps to the no-birthday date rather than failing. Any other text must
		 // match yyyy-MM-dd, or ParseException is thrown.
		 if ("".equals(dateStr)){
			 bday = sdf.parse(BIRTHDAY_NONE);
		 }else{
			 bday = sdf.parse(dateStr);
		 }
		 return bday;
	}
	
	
	/**
	 * Returns fields to their empty defaults, with the birthday set to 1900-01-01 and phone
	 * sharing hidden. If that constant fails to parse, the birthday is left unchanged.
	 */
	private void resetUserProfile() {
		mFirstName = "";
		mLastname = "";
		mEmail = "";
		mCountry = "";
		mCity = "";
		mSex = "";
		mTimezone = 0;
		try {
			mBirthday = parseBirthday(BIRTHDAY_NONE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mSharePhone = PHONE_HIDE;
		mUsername = "";
	}

	public String getFirtsName() {
		return mFirstName;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}

	public String getCity() {
		return mCity;
	}

	public String getSex() {
		return mSex;
	}

	public int getTimezone() {
		return mTimezone;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public boolean isPasswordSet() {
		return mPasswrodSet;
	}

	public String getBirthdayString(Context context) {
		return DateAndTimeFormater.formatDateDayMedium(context, mBirthday);
	}
	
	public Boolean getSharePhone() {
		return mSharePhone;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setFirstName(String mFirstName) {
		markEditedIfChanged(this.mFirstName, mFirstName);
		this.mFirstName = mFirstName;
	}

	public void setLastname(String mLastname) {
		markEditedIfChanged(this.mLastname, mLastname);
		this.mLastname = mLastname;
	}

	public void setEmail(String mEmail) {
		markEditedIfChanged(this.mEmail, mEmail);
		this.mEmail = mEmail;
	}

	public void setCountry(String mCountry) {
		markEditedIfChanged(this.mCountry, mCountry);
		this.mCountry = mCountry;
	}

	public void setCity(String mCity) {
		markEditedIfChanged(this.mCity, mCity);
		this.mCity = mCity;
	}

	public void setSex(String mSex) {
		markEditedIfChanged(this.mSex, mSex);
		this.mSex = mSex;
	}

	public void setTimezone(int mTimezone) {
		// The ints are boxed before comparison. For example, changing 0 to 0 leaves the flag as it
		// is, while changing 0 to 2 sets it.
		markEditedIfChanged(this.mTimezone, mTimezone);
		this.mTimezone = mTimezone;
	}

	public void setBirthday(Date mBirthday) {
		markEditedIfChanged(this.mBirthday, mBirthday);
		this.mBirthday = mBirthday;
	}

	public void setSharePhone(Boolean mSharePhone) {
		markEditedIfChanged(this.mSharePhone, mSharePhone);
		this.mSharePhone = mSharePhone;
	}

	public void setPhoneNumber(String mPhoneNumber) {
		markEditedIfChanged(this.mPhoneNumber, mPhoneNumber);
		this.mPhoneNumber = mPhoneNumber;
	}

	public void setUsername(String mUsername) {
		markEditedIfChanged(this.mUsername, mUsername);
		this.mUsername = mUsername;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mFirstName);
		out.writeString(mLastname);
		out.writeString(mEmail);
		out.writeString(mCountry);
		out.writeString(mCountryCode);
		out.writeString(mCity);
		out.writeString(mSex);
		out.writeInt(mTimezone);
		out.writeLong(mBirthday.getTime());
		out.writeByte((byte) (mSharePhone ? 1 : 0));
		out.writeString(mPhoneNumber);
		out.writeString(mUsername);
		out.writeByte((byte) (mEdited ? 1 : 0));
	}
	
	/**
	 * A null new value never marks the profile. For example, old "a" and new "a" leave the flag
	 * false, while new "b" sets it.
	 */
	private void markEditedIfChanged(Object oldObject, Object editedObject) {
		if (editedObject != null && !mEdited) {
			mEdited = !editedObject.equals(oldObject);
		}
	}
	
	/**
	 * Returns false if the no-birthday constant cannot be parsed. Otherwise it returns the result
	 * of DateAndTimeFormater.compareDatesByDate on the given date and 1900-01-01.
	 */
	public static boolean isDateNone(Date date){
		boolean result = false;
		try {
			Date none = parseBirthday(BIRTHDAY_NONE);
			result = DateAndTimeFormater.compareDatesByDate(date, none);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
