/*
 * Shows the contacts list as a tree of groups: the adapter lists the current group's child groups
 * above its contacts, and a horizontal bar shows the path of groups. Tapping a group row, a bar
 * node or the up button makes mQueryParams change group and return a path list, which navigateTo
 * draws into the bar before restarting loader 1. The bar's tag holds the path's first element, so
 * filter and changePage can go back to it after a search or on returning to the buddy page. A
 * search term clears the current group, and the navigation component is visible only on the buddy
 * page.
 */
package unique.packagename.contacts.view.tree;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsSearchQuery;

public class ContactsTreeFragment extends ContactsCursorFragmentAbstract {

	private static final int MSG_SCROLL_NAVIGATION_BAR = 1;
	private View mNavigationCmp;
	private LinearLayout mNavigationBar;
	private OwnHandler mHandler;
	private HorizontalScrollView mNavigationScroll;

	public static ContactsTreeFragment newInstance(ContactsFilter filter) {
		ContactsTreeFragment f = new ContactsTreeFragment();
		Bundle args = new Bundle();
		// The filter is stored by its ordinal under the key "type".
		args.putInt("type", filter.ordinal());
		f.setArguments(args);
		return f;
	}

	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new OwnHandler(this);
		// The adapter shares mQueryParams with this fragment, so group and text changes made here
		// are what it reads when counting group rows.
		mAdapter = new ContactsTreeCursorAdapter(getActivity(), mQueryParams,
				getFreeActionsListener());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.contacts_tree_fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		mNavigationCmp = view.findViewById(R.id.navigation_component);
		mNavigationScroll = (HorizontalScrollView) view.findViewById(R.id.navigation_scroll);
		mNavigationBar = (LinearLayout) view.findViewById(R.id.navigation_bar);
		View upBtn = view.findViewById(R.id.navigation_up);
		
		upBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateTo(mQueryParams.changeGroupToParent());
			}
		});
		
		return view;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Presences are refreshed each time the fragment resumes.
		VippieApplication.getSipManager().getPresenceManager().refreshAllPresences();
	}
	
	private ContactsTreeCursorAdapter.IFreeActionsVisibilityListener getFreeActionsListener() {
		return new ContactsTreeCursorAdapter.IFreeActionsVisibilityListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				// Fades the navigation component to 0.1 alpha while the actions popup is open and
				// restores it afterwards.
				mNavigationCmp.setAlpha(visible ? 0.1f : 1f);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Group rows navigate into that group; contact rows are handled by the base class.
		int type = mAdapter.getItemViewType(position);
		if (type == ContactsTreeCursorAdapter.SECTION_GROUP) {
			Group group = (Group) mAdapter.getItem(position);
			navigateTo(mQueryParams.changeGroupTo(group));
		} else if (type == ContactsTreeCursorAdapter.SECTION_NORMAL) {
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public void filter(String term) {

		if (!isAdded()) {
			return;
		}

		// Empty becomes null so that "" and null compare equal; example: term "" with no stored
		// query gives null against null, and the loader is not restarted.
		if (TextUtils.isEmpty(term)) {
			term = null;
		}

		// Avoid to reset the loader if the query is the same as before
		if (!TextUtils.equals(term,
				TextUtils.isEmpty(mQueryParams.getTextQuery()) ? null
						: mQueryParams.getTextQuery())) {
			mQueryParams.setTextQuery(term);

			// Clearing the search goes back to the group stored on the bar's tag if the bar is
			// showing, otherwise to no group.
			if (term == null) {
				if (mNavigationBar.getTag() != null
						&& mNavigationCmp.getVisibility() == View.VISIBLE) {
					mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
				} else {
					mQueryParams.changeGroupTo(null);
				}
			} else {
				// Searching drops the current group, so no group rows are listed above the
				// results.
				if (mQueryParams.getCurrentGroup() != null) {
					mQueryParams.changeGroupTo(null);
				}
			}
			getLoaderManager().restartLoader(1, null, this);
		}
	}

    private void updateNavigationBar(List<Group> nodes) {
    	// A null path leaves the bar as it is.
    	if (nodes == null || !isAdded()) {
    		return;
    	}
    	mNavigationBar.removeAllViews();
    	// nodes are added in reverse list order
    	for (int i = nodes.size() - 1; i >= 0; i--) {
    		addNode(nodes.get(i), mNavigationBar);
    	}

    	// The first element, drawn at the right end, is what filter and changePage go back to.
    	mNavigationBar.setTag(nodes.get(0));
    	// OwnHandler scrolls the bar fully right after 100 ms, bringing the last-added node into
    	// view.
    	mHandler.sendEmptyMessageDelayed(MSG_SCROLL_NAVIGATION_BAR, 100);
    }
    
    private void navigateTo(List<Group> nodes) {
    	updateNavigationBar(nodes);
    	// Rows are rebound at once because the group count has changed, before the restarted
    	// loader delivers a new cursor.
    	mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(1, null, this);
    }

    private void addNode(final Group group, LinearLayout navigationBar) {
    	View v;
    	// A node named exactly "Home" shows an icon with no divider; every other node is preceded
    	// by a "/" divider.
    	if ("Home".equals(group.getName())) {
    		ImageView img = new ImageView(getActivity());
    		v = img;
    		img.setImageResource(R.drawable.home);
    	} else {
    		navigationBar.addView(getDivider());
    		TextView textView = new TextView(getActivity());
    		v = textView;
        	textView.setText(group.getName());
        	textView.setTextSize(18f);
    	}
    	v.setTag(group);

    	LinearLayout.LayoutParams layoutParams =
    	    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
    	    		LinearLayout.LayoutParams.WRAP_CONTENT);

    	// Margins are given in pixels, not dp.
    	layoutParams.setMargins(10, 10, 10, 10);
    	v.setLayoutParams(layoutParams);
    	
    	v.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The group comes from the clicked view's tag, set above.
    			final Group tag = (Group) v.getTag();
    			navigateTo(mQueryParams.changeGroupTo(tag));
    		}
    	});
    	navigationBar.addView(v);
    }

    private View getDivider() {
    	TextView txt = new TextView(getActivity());
    	LinearLayout.LayoutParams layoutParams =
        	    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        	    		LinearLayout.LayoutParams.WRAP_CONTENT);

    	txt.setLayoutParams(layoutParams);
    	txt.setText("/");
    	txt.setTextSize(18f);
    	return txt;
    }
    
	@Override
	protected void changePage(ContactsFilter filter) {

		mQueryParams.setType(filter);

		switch (filter) {
		case ALL:
			mQueryParams.changeGroupTo(null);
			mNavigationCmp.setVisibility(View.GONE);
			break;
		case BUDDY:
			// The first visit to BUDDY, with no path yet, builds the default path; later visits
			// reuse the stored group without rebuilding the bar.
			if (mNavigationBar.getTag() == null) {
				navigateTo(mQueryParams.changeGroupToDefault());
			} else {
				mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
			}
			mNavigationCmp.setVisibility(View.VISIBLE);
			break;
		case FAVORITE:
			mQueryParams.changeGroupTo(null);
			mNavigationCmp.setVisibility(View.GONE);
		}

		super.changePage(filter);
	}
	
	/**
	 * Holds the fragment weakly so a pending delayed message does not keep it alive; a message
	 * arriving after collection is ignored.
	 */
	private static class OwnHandler extends Handler {
		WeakReference<ContactsTreeFragment> frag;
		OwnHandler(ContactsTreeFragment frag) {
			this.frag = new WeakReference<ContactsTreeFragment>(frag);
		}

		@Override
		public void dispatchMessage(Message msg) {
			ContactsTreeFragment fragment = frag.get();
			if (fragment != null) {
				switch(msg.what) {
				case MSG_SCROLL_NAVIGATION_BAR:
					fragment.mNavigationScroll.fullScroll(View.FOCUS_RIGHT);
					break;
				default:
				}
			}
		}
	}
	
    @Override
    protected ContentObserver getContactChangeObserver() {
    	// new Handler() binds to the looper of the thread that calls this method.
    	return new ContactsContentObserver(new Handler());
    }

	/**
	 * {@link ContentObserver} that reloads the contact groups and refreshes
	 * the list when contacts change.
	 */
	private class ContactsContentObserver extends ContentObserver {
		
		ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Groups are reloaded before notifyDataSetChanged so the adapter's group-row count
			// reflects the reloaded groups.
			mQueryParams.reloadContactGroups(ContactsTreeFragment.this.getActivity());
			mAdapter.notifyDataSetChanged();
		}
	}
}
