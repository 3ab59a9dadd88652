/*
 * The drawer fills a ListView with a fixed list of menu items through MenuAdapter; a tap closes
 * the drawer of a TabsFragmentActivity, then runs that item's performAction. The header shows the
 * display name, or the user name if that is empty, plus the avatar through AppImageLoader. Others
 * may call setMoreMenuAvatar again to refresh it. mIsHidden is only a flag held for callers, read
 * by isHiddenn and set by setIsHidden.
 */
package unique.packagename.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.menu.Debug;
import unique.packagename.menu.IMenuFragment;
import unique.packagename.menu.MenuAccount;
import unique.packagename.menu.MenuDebug;
import unique.packagename.menu.MenuExit;
import unique.packagename.menu.MenuHelp;
import unique.packagename.menu.MenuMyProfile;
import unique.packagename.menu.MenuSettings;
import unique.packagename.menu.MenuTellFriends;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The drawer of the tabs screen: the user's avatar and name, then the menu items. A tap on an
 * item closes the drawer and runs the item's action.
 */
public class MoreMenuFragment extends Fragment {

	/**
	 * Starts true; only setIsHidden changes it, never this class's own code.
	 */
	private boolean mIsHidden = true;
	private ImageView mAvatar;
	private TextView mName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_menu, container, false);
		mAvatar = (ImageView) view.findViewById(R.id.more_menu_avatar);
		mName = (TextView) view.findViewById(R.id.more_menu_name);
		// Final so the click listener indexes the same list the adapter shows; list position
		// equals item index.
		final List<IMenuFragment> items = getMenuItems();
		ListView list = (ListView) view.findViewById(R.id.more_menu_list);
		list.setAdapter(new MenuAdapter(items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// In any other host activity no drawer is closed, but the item's action still
				// runs.
				if (getActivity() instanceof TabsFragmentActivity) {
					((TabsFragmentActivity) getActivity()).setDrawerState(false);
				}
				items.get(position).performAction(getActivity());
			}
		});
		setMoreMenuAvatar();
		return view;
	}

	private static List<IMenuFragment> getMenuItems() {
		List<IMenuFragment> items = new ArrayList<IMenuFragment>();
		items.add(new MenuMyProfile());
		items.add(new MenuAccount());
		items.add(new MenuSettings());
		items.add(new MenuTellFriends());
		items.add(new MenuHelp());
		items.add(new MenuExit());
		// Debug builds append two items at the end, so the release items keep their positions.
		if (BuildConfig.DEBUG) {
			items.add(new MenuDebug());
			items.add(new Debug());
		}
		return items;
	}

	/**
	 * Shows the user's current avatar and name at the top of the drawer.
	 */
	public void setMoreMenuAvatar() {
		// Null until onCreateView has run, so an earlier call does nothing and the header is
		// filled once the view exists.
		if (mAvatar == null) {
			return;
		}
		String name = VippieApplication.getSettings().getDisplayName();
		if (TextUtils.isEmpty(name)) {
			name = VippieApplication.getSettings().getUserName();
		}
		mName.setText(name);
		// The chosen name is passed to the loader along with the avatar URI.
		AppImageLoader.getInstance().displayPhoto(AvatarManager.getInstance().getMyAvatarUri(), mAvatar, name);
	}

	public boolean isHiddenn() {
		return mIsHidden;
	}

	public void setIsHidden(boolean isHidden) {
		mIsHidden = isHidden;
	}

	private class MenuAdapter extends ArrayAdapter<IMenuFragment> {

		MenuAdapter(List<IMenuFragment> items) {
			super(getActivity(), R.layout.more_menu_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; its icon and title are set again below for the
			// new position.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.more_menu_row, parent, false);
			IMenuFragment item = getItem(position);
			((ImageView) row.findViewById(R.id.more_menu_row_icon)).setImageResource(item.getIconId());
			((TextView) row.findViewById(R.id.more_menu_row_title)).setText(item.getTitle(getContext().getResources()));
			return row;
		}
	}
}
