/*
 * Menu entry with the clear icon and a literal, untranslated title; it supplies no fragment and
 * does nothing when chosen.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;

public class Debug implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_clear;
	}

	@Override
	public String getTitle(Resources res) {
		return "debug";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
	}

}
