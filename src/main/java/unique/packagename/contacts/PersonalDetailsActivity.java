/*
 * Shows a user profile: first and last name, gender, birthday, city, country ISO code and a flag
 * image taken from the app assets. Without a login extra it shows the current user's profile,
 * otherwise the profile of that login. In both cases the profile the provider returns at once is
 * shown, and MyProfileDownloadedListener fills the fields again when a download completes. Callers
 * put the login into the launch intent with setExtraLogin.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;

/**
 * Activity showing personal details of user.
 * It is used both for your profile preview
 * and when checking out other users' profiles
 */

public class PersonalDetailsActivity extends VippieActionBarActivity {

	private final static String TAG = "PersonalDetailsAct";

    private TextView mFirstName;
	private TextView mSecondName;
	private TextView mGender;
	private TextView mBirthday;
    private TextView mCity;
    private TextView mCountry;
    private ImageView mFlag;

    /**
     * Key read in onCreate; an empty or absent value selects the current user's profile.
     */
    private static final String EXTRA_LOGIN = "extra_login";
    private String mLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The login is read before the layout so the branch below knows which profile to load.
        mLogin = getIntent().getStringExtra(EXTRA_LOGIN);

		setContentView(R.layout.contact_info_personal_details);

		mFirstName = (TextView) findViewById(R.id.profile_first_name_val);
		mSecondName = (TextView) findViewById(R.id.profile_last_name_val);
		mGender = (TextView) findViewById(R.id.profile_sex_val);
		mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
        mCity = (TextView) findViewById(R.id.profile_city_val);
        mCountry = (TextView) findViewById(R.id.contact_personal_details_country);
        mFlag = (ImageView) findViewById(R.id.contact_personal_details_flag);

		if (TextUtils.isEmpty(mLogin)) {
			// The views must be found before this call, because setValues writes into them
			// straight away and again on download.
			IUserProfile usrProfile = UserProfileProvider.fetchMyProfileIfNeeded(this, new MyProfileDownloadedListener(),
			                                                                     false);
			setValues(usrProfile);
		} else {
			IUserProfile usrProfile = UserProfileProvider.fetchUserProfile(this, mLogin, new MyProfileDownloadedListener());
			setValues(usrProfile);
		}
	}

	@Override
	public String getName() {
		return getString(R.string.contact_info_personal_details);
	}

    private void setValues(IUserProfile usrProfile) {
		mFirstName.setText(usrProfile.getFirstName());
		mSecondName.setText(usrProfile.getLastName());
		mGender.setText(usrProfile.getSex());
		mBirthday.setText(usrProfile.getBirthdayString(this));
        mCity.setText(usrProfile.getCity());
        mCountry.setText(usrProfile.getCountryIso());
        try {
            // The ISO code is lowercased to form an asset path, e.g. "PL" becomes "flags/pl.png";
            // a missing asset is logged and the flag left unchanged.
            mFlag.setImageBitmap(getBitmapFromAsset(
                    String.format("flags/%s.png", usrProfile.getCountryIso().toLowerCase(Locale.US)), getContext()));
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
	}

	/**
	 * Opens the named asset, decodes it to a Bitmap and closes the stream; open errors go to the
	 * caller as IOException.
	 */
	private Bitmap getBitmapFromAsset(final String strName, Context context) throws IOException {
		AssetManager assetManager = context.getAssets();

		InputStream istr = null;
		Bitmap bitmap;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} finally {
			try {
				istr.close();
			} catch (Exception ignore) {
			}
		}
		return bitmap;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled here; it closes the screen, and other items return
		// false.
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Refreshes the fields when the provider delivers a profile; errors leave the shown values as
	 * they are.
	 */
	private class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {
		@Override
		public void onProfileDownloaded(IUserProfile usrProfile) {
			setValues(usrProfile);
		}

		@Override
		public void onProfileError() {
		}
	}

    /**
     * Puts the login into the intent used to start this activity.
     */
    public static void setExtraLogin(Intent i, String login) {
        i.putExtra(EXTRA_LOGIN, login);
    }

}
