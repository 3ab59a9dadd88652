/*
 * Menu entry with a literal title and no fragment. When chosen, it finishes the calling activity
 * and then calls VippieApplication.exitApp.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class MenuExit implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_clear;
	}

	@Override
	public String getTitle(Resources res) {
		return "Exit (only in Debug)";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		// The calling activity is finished before the application-wide exit call runs.
		activity.finish();
		VippieApplication.exitApp();
	}

}
