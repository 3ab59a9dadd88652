/*
 * Menu entry with the settings icon and a localized title that opens SettingsActivity when chosen.
 * getFragment returns null, so the entry works only through performAction.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.settings.SettingsActivity;

public class MenuSettings implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.more_settings;
	}

	@Override
	public String getTitle(Resources res) {		
		return res.getString(R.string.more_settings);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		// This is a plain start, so no result comes back from the settings screen.
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

}
