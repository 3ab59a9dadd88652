package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Country and phone data for a registration, immutable and passed between components as a
 * Parcelable.
 */
public class RegistrationNumber implements Parcelable {

	public final String countryIso;
	public final String countryCode;
	public final String rawNumber;
	public final String preparedNumber;
	public final boolean isEmailRegister;

	/**
	 * Use it for registration by email.
	 */
	public RegistrationNumber() {
		this.countryIso = "";
		this.countryCode = "";
		this.rawNumber = "";
		this.preparedNumber = "";
		this.isEmailRegister = true;
	}

	/**
	 * Use it for registration with unknown number, eg. when there is no whole number yet
	 * 
	 * @param countryIso
	 *            - see ISO 3166-1 alpha-2
	 * @param countryCode
	 *            - country calling code
	 */
	public RegistrationNumber(String countryIso, String countryCode) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = "";
		this.preparedNumber = "";
		// Still counts as email registration. Only the three-argument constructor sets
		// isEmailRegister to false.
		this.isEmailRegister = true;
	}

	/**
	 * Use it for registration with known number
	 * 
	 * @param countryIso
	 *            - see ISO 3166-1 alpha-2
	 * @param countryCode
	 *            - country calling code
	 * @param rawNumber
	 *            - number without the country code
	 */
	public RegistrationNumber(String countryIso, String countryCode, String rawNumber) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = rawNumber;
		// Plain concatenation with no separator, e.g. countryCode "1" and rawNumber "5551234" give
		// "15551234".
		this.preparedNumber = countryCode + rawNumber;
		this.isEmailRegister = false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryIso);
		dest.writeString(countryCode);
		dest.writeString(rawNumber);
		dest.writeString(preparedNumber);
		dest.writeByte((byte) (isEmailRegister ? 1 : 0));
	}

	protected RegistrationNumber(Parcel in) {
		countryIso = in.readString();
		countryCode = in.readString();
		rawNumber = in.readString();
		preparedNumber = in.readString();
		isEmailRegister = in.readByte() != 0;
	}

	public static final Parcelable.Creator<RegistrationNumber> CREATOR = new Parcelable.Creator<RegistrationNumber>() {
		@Override
		public final RegistrationNumber createFromParcel(Parcel source) {
			return new RegistrationNumber(source);
		}

		@Override
		public final RegistrationNumber[] newArray(int size) {
			return new RegistrationNumber[size];
		}
	};

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("RegistrationNumber [countryIso=").append(countryIso).append(", countryCode=").append(countryCode).append(", rawNumber=").append(rawNumber).append(", preparedNumber=").append(preparedNumber).append(", isEmailRegister=").append(isEmailRegister).append("]");
		return builder.toString();
	}

}
