/*
 * Menu entry with the help icon and a localized title. When chosen, it opens HelpActivity on top
 * of the caller; it supplies no fragment.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.dialer.HelpActivity;

public class MenuHelp implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.more_help;
	}

	@Override
	public String getTitle(Resources res) {		
		return res.getString(R.string.more_help);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		 // The intent is explicit, so only HelpActivity in this app is started.
		 activity.startActivity(new Intent(activity, HelpActivity.class));
		 
	}

}
