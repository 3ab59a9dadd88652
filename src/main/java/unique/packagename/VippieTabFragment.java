/*
 * Base for fragments hosted in a TabsFragmentActivity that show a counter badge over their own
 * tab. onViewCreated builds the badge once the view exists, and subclasses then call updateBadge
 * with a count to show or hide it.
 */
package unique.packagename;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class VippieTabFragment extends VippieFragment {

	private BadgeView mBadge;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclasses can override badgeEnabled to return false; mBadge then stays null and the
        // show and hide calls do nothing.
        if (badgeEnabled()) {
            setupBadge();
        }
    }

    protected boolean badgeEnabled() {
        return true;
    }

    private void setupBadge() {
        // The tab strip is read from the host activity, so any other host is rejected with an
        // exception rather than left without a badge.
        if (getActivity() instanceof TabsFragmentActivity) {
            final TabsFragmentActivity tabsFragmentActivity = (TabsFragmentActivity) getActivity();
            LinearLayout mTabsContainer = tabsFragmentActivity.getTabsContainer();
            // The badge is anchored to the tab view at getBadgeIndex().
            mBadge = new BadgeView(getActivity(), mTabsContainer.getChildAt(getBadgeIndex()));
        } else {
            throw new ClassCastException("If parent of this fragment is not a TabsFragmentActivity use VippieFragment instead");
        }
    }

    protected void updateBadge(int counter) {
        // A count of 3 shows "3"; zero or a negative count hides the badge.
        if (counter > 0) {
            showBadge(String.valueOf(counter));
        } else {
            hideBadge();
        }
    }

    protected void showBadge(String text) {
        if (mBadge != null) {
            mBadge.setText(text);
    		mBadge.show();
        }
	}

	protected void hideBadge() {
	    if (mBadge != null) {
            mBadge.hide();
        }
    }

	protected abstract int getBadgeIndex();
}
