/*
 * Menu entry with the profile icon and a localized title. It launches MyProfileActivity for a
 * result and supplies no fragment.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileActivity;

public class MenuMyProfile implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.ic_profile_id;
	}

	@Override
	public String getTitle(Resources res) {		
		return res.getString(R.string.more_my_profile);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		// The caller's onActivityResult receives request code 15 and must test for that value to
		// react to the profile screen.
		activity.startActivityForResult(new Intent(activity, MyProfileActivity.class), 15);
	}

}
