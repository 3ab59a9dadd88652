/*
 * Represents one phone number or SIP address of a contact. It builds on SipUri and adds a phone
 * type and label, an optional login, a row id and two blocking flags. Native address-book numbers
 * are created as external phones with no login. equals and hashCode compare type, label and the
 * inherited normalized number, while compareTo looks only at the number and the external flag,
 * which Contact's TreeSet uses to sort and merge phones.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.jalvatra.sip.SipUri;

public class Phone extends SipUri implements Parcelable, Comparable<Phone> {
	private int mType;
	private String mTypeName;
	/**
	 * Stays -1 until setId is called. It is not written to the parcel, so it comes back as -1
	 * after a round trip.
	 */
	private long mId = -1;
	private String mLogin;
	private boolean mIsBlocked = false;
	private boolean mIsContactBlockedYou = false;

	public static Phone newNativePhone(String number, int type) {
		return new Phone(number, null, type, null, true);
	}

	public static Phone newNativePhone(String number, int type, String typeName) {
		return new Phone(number, null, type, typeName, true);
	}

	private Phone(Parcel parcel) {
		// SipUri's data is read first because writeToParcel writes the superclass first; the
		// fields below follow in the same order.
		super(parcel);
		mLogin = parcel.readString();
		mType = parcel.readInt();
		mTypeName = parcel.readString();
		// Booleans travel as ints, 1 for true and 0 for false.
		mIsBlocked = parcel.readInt() == 1;
		mIsContactBlockedYou = parcel.readInt() == 1;
	}

	public Phone(String uriString, String login, int type, String typeName, boolean isExternal) {
		super(uriString);
		setExternal(isExternal);
		mLogin = login;
		mType = type;
		mTypeName = typeName;
	}

	@Deprecated
	public SipUri getUri() {
		return this;
	}

	public String getNumber() {
		return getUser();
	}

	public String getLogin() {
		return mLogin;
	}

	public int getType() {
		return mType;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public void setType(int type, String typeName) {
		mType = type;
		mTypeName = typeName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int which) {
		super.writeToParcel(dest, which);
		dest.writeString(mLogin);
		dest.writeInt(mType);
		dest.writeString(mTypeName);
		dest.writeInt(mIsBlocked ? 1 : 0);
		dest.writeInt(mIsContactBlockedYou ? 1 : 0);

	}

	public static final Parcelable.Creator<Phone> CREATOR = new Creator<Phone>() {

		@Override
		public final Phone createFromParcel(Parcel source) {
			return new Phone(source);
		}

		@Override
		public final Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

	public CharSequence getTypeLabel(Context context) {
		// Uses the platform label for mType, and shows mTypeName instead when the type is custom.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mType, mTypeName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Phone phone = (Phone) o;

		if (mType != phone.mType) {
			return false;
		}

		if (mTypeName != null ? !mTypeName.equals(phone.mTypeName) : phone.mTypeName != null) {
			return false;
		}

		// Login, id, the external flag and the blocking flags do not affect equality.
		if (mNormalizedNumber != null) {
			return mNormalizedNumber.equals(phone.mNormalizedNumber);
		} else {
			return phone.mNormalizedNumber == null;
		}
	}

	@Override
	public int hashCode() {
		int result = mType;
		result = 31 * result + (mTypeName != null ? mTypeName.hashCode() : 0);
		result = 31 * result + (mNormalizedNumber != null ? mNormalizedNumber.hashCode() : 0);

		return result;
	}

	@Override
	public int compareTo(Phone another) {
		// The argument and receiver are swapped, so numbers sort in descending order.
		int ret = another.mNormalizedNumber.compareTo(mNormalizedNumber);
		// Only when the numbers differ does the external flag decide, putting non-external first.
		// For example, non-external "100" against external "200" gives a positive string
		// comparison, but it becomes -1, so "100" sorts first. Equal numbers return 0 whatever the
		// flags.
		if (ret != 0) {
			if (isExternal()) {
				if (!another.isExternal()) {
					ret = 1;
				}
			} else {
				if (another.isExternal()) {
					ret = -1;
				}
			}
		}

		return ret;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setIsBlocked(boolean isBlocked) {
		mIsBlocked = isBlocked;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	public void setContactBlockedYou(boolean contactBlockedYou) {
		mIsContactBlockedYou = contactBlockedYou;
	}

	public boolean isContactBlockedYou() {
		return mIsContactBlockedYou;
	}
}
