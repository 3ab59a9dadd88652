package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * An item of the drawer menu: its icon and title, and what a tap on it does (start a screen or
 * run an action). getFragment gives the fragment to show instead, where the item has one.
 */
public interface IMenuFragment {

	int getIconId();

	String getTitle(Resources res);

	Fragment getFragment();

	void performAction(FragmentActivity activity);
}
