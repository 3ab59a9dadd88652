/*
 * Carries the sign-up form input, which is the user, password, its confirmation and email,
 * together with a validation result. It is Parcelable so that it can travel in Bundles, as the
 * login fragment's arguments do. Both flags start false, and setValidity alone marks the input as
 * checked.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationParameters implements Parcelable {

	public final String user;
	public final String password;
	public final String passwordConf;
	public final String email;
	public boolean isValid;
	public boolean wasValidated;

	public RegistrationParameters(String user, String password, String passwordConf, String email) {
		this.user = user;
		this.password = password;
		this.passwordConf = passwordConf;
		this.email = email;
		this.isValid = false;
		this.wasValidated = false;
	}

	/**
	 * Setting wasValidated as well lets callers tell "checked and invalid" apart from the
	 * unchecked default, where both flags are false.
	 */
	public void setValidity(boolean isValid) {
		this.isValid = isValid;
		this.wasValidated = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.user);
		dest.writeString(this.password);
		dest.writeString(this.passwordConf);
		dest.writeString(this.email);
		// Booleans go over as single bytes, and the reader treats any nonzero byte as true.
		dest.writeByte(isValid ? (byte) 1 : (byte) 0);
		dest.writeByte(wasValidated ? (byte) 1 : (byte) 0);
	}

	public static final Parcelable.Creator<RegistrationParameters> CREATOR = new Parcelable.Creator<RegistrationParameters>() {
		@Override
		public final RegistrationParameters createFromParcel(Parcel source) {
			return new RegistrationParameters(source);
		}

		@Override
		public final RegistrationParameters[] newArray(int size) {
			return new RegistrationParameters[size];
		}
	};

	protected RegistrationParameters(Parcel in) {
		user = in.readString();
		password = in.readString();
		passwordConf = in.readString();
		email = in.readString();
		isValid = in.readByte() != 0;
		wasValidated = in.readByte() != 0;
	}

}
