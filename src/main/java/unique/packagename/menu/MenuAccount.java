/*
 * Menu entry with the account icon and a localized title. When chosen, it opens
 * AccountFragmentActivity as a new screen instead of supplying a fragment.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.recharge.AccountFragmentActivity;

public class MenuAccount implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.more_account;
	}

	@Override
	public String getTitle(Resources res) {		
		return res.getString(R.string.more_account);
	}

	/**
	 * Returns null, so this entry acts only through performAction.
	 */
	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		 activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
	}

}
