/*
 * Menu entry with the tell-a-friend icon and a localized title. Choosing it opens
 * TellFriendActivity, and getFragment returns null, so no fragment is embedded.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.tellfriend.TellFriendActivity;

public class MenuTellFriends implements IMenuFragment {

	@Override
	public int getIconId() {
		return R.drawable.more_tell_friend;
	}

	@Override
	public String getTitle(Resources res) {		
		return res.getString(R.string.more_tell_friends);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		// Started with startActivity, so the caller gets no result back.
		activity.startActivity(new Intent(activity, TellFriendActivity.class));
	}

}
