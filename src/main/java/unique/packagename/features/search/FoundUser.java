package unique.packagename.features.search;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A user of the service found by UserSearch, read from the profile the web API answers ("l"
 * login, "fn", "ln", "em", "pn" phone without "+", "un" user name).
 */
public class FoundUser implements Parcelable {

    private final String mLogin;
    private final String mFirstName;
    private final String mLastName;
    private final String mEmail;
    private final String mPhoneNumber;
    private final String mUserName;
    private boolean mFileExist;

    /**
     * The login falls back to the one searched for when the profile does not name it.
     */
    public FoundUser(JSONObject profile, String login) {
        mLogin = profile.optString("l", login);
        mFirstName = profile.optString("fn");
        mLastName = profile.optString("ln");
        mEmail = profile.optString("em");
        mPhoneNumber = profile.optString("pn");
        mUserName = profile.optString("un");
    }

    private FoundUser(Parcel in) {
        mLogin = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mEmail = in.readString();
        mPhoneNumber = in.readString();
        mUserName = in.readString();
        mFileExist = in.readInt() == 1;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * True once the avatar thumbnail of the user is in the "temp/" folder.
     */
    public boolean isFileExist() {
        return mFileExist;
    }

    void setFileExist(boolean fileExist) {
        mFileExist = fileExist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLogin);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmail);
        dest.writeString(mPhoneNumber);
        dest.writeString(mUserName);
        dest.writeInt(mFileExist ? 1 : 0);
    }

    public static final Parcelable.Creator<FoundUser> CREATOR = new Parcelable.Creator<FoundUser>() {
        @Override
        public FoundUser createFromParcel(Parcel source) {
            return new FoundUser(source);
        }

        @Override
        public FoundUser[] newArray(int size) {
            return new FoundUser[size];
        }
    };
}
