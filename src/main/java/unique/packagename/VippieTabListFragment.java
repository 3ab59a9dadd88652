/*
 * List-fragment counterpart of the tab badge helper: after the view is created it looks up a
 * TextView with id badge inside its own tab view, then sets that view's text and visibility from a
 * count.
 */
package unique.packagename;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class VippieTabListFragment extends VippieListFragment {

	private TextView mBadge;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBadge();
    }

    private void setupBadge() {
        final Activity activity = getActivity();
        // Unlike the plain tab fragment, a host that is not a TabsFragmentActivity is tolerated;
        // mBadge stays null and the badge methods do nothing.
        if (activity instanceof TabsFragmentActivity) {
            final TabsFragmentActivity fragmentActivity = (TabsFragmentActivity) activity;
            LinearLayout tabs = fragmentActivity.getTabsContainer();
            View tabView = tabs.getChildAt(getBadgeIndex());
            mBadge = (TextView) tabView.findViewById(R.id.badge);
        }
    }

    protected void updateBadge(int counter) {
        if (counter > 0) {
            showBadge(String.valueOf(counter));
        } else {
            hideBadge();
        }
    }

    protected void showBadge(String text) {
        if (mBadge != null) {
            mBadge.setText(text);
            mBadge.setVisibility(View.VISIBLE);
        }
	}

	protected void hideBadge() {
	    if (mBadge != null) {
            // GONE rather than INVISIBLE, so the hidden badge takes no space in the tab layout.
            mBadge.setVisibility(View.GONE);
        }
	}

	protected abstract int getBadgeIndex();

}
