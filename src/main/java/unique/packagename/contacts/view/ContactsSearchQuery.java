/*
 * Builds CursorLoaders over the Android contacts provider for one of four filters, combining
 * search text, excluded contact ids and a fixed sort. It also keeps a tree of contact groups for
 * navigation. getSelection and getSelectionArgs must stay in step: placeholders appear in the
 * order excluded ids, search pattern, custom condition, and arguments are added in that same
 * order. reloadContactGroups has to run before the navigation methods that read its map.
 * changeGroupToParent also needs a current group to be set.
 */
package unique.packagename.contacts.view;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.util.StringUtils;

@SuppressLint("InlinedApi")
public class ContactsSearchQuery {
	private String mSearchQuery;
	private ContactsFilter mType;
	private String[] mExcludedContactIds;

	/**
	 * Groups keyed by id, rebuilt by reloadContactGroups and null until the first load.
	 */
	private SparseArray<Group> mGroups;
	private Group mCurrentGroup;
	private List<Group> mCurrentPath;
	private Group mDefaultGroup = ROOT;
	private static int NO_PARENT = -1;
	/**
	 * One object shared by every instance, used as group 0 when the stored groups contain none.
	 */
	private static final Group ROOT = new Group(0, NO_PARENT, "Home");

	public static final int QUERY_ID = 1;
	public static final int QUERY_BUDDY_MAP = 10;

	// Column indexes within the projections
	public static final int ID = 0;
	public static final int DISPLAY_NAME = 1;
	public static final int PHOTO_THUMBNAIL_DATA = 2;
	public static final int SORT_KEY = 3;
	public static final int PRESENCE = 4;
	public static final int STATUS = 5;
	public static final int LOOKUP_KEY = 6;
	/**
	 * ID, DISPLAY_NAME, PHOTO_THUMBNAIL_DATA and SORT_KEY fit both projections. PHONE_NUMBER
	 * shares 5 with STATUS and fits only PHONE_PROJECTION, where Phone.NUMBER sits at that
	 * position.
	 */
	public static final int PHONE_NUMBER = 5;

	static final String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

	static final String[] PROJECTION =
	{ Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, SORT_ORDER, Contacts.CONTACT_PRESENCE,
			Contacts.CONTACT_STATUS, Contacts.LOOKUP_KEY, };

	static final String[] PHONE_PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI,
			Phone.SORT_KEY_PRIMARY, BaseColumns._ID, Phone.NUMBER, };

	static String[] SELECTION_ARGS = null;

	public ContactsSearchQuery(Activity activity) {
		this(activity, false);
	}

	public ContactsSearchQuery(Activity activity, boolean buddyListQuery) {
	}

	public void reloadContactGroups(Activity activity) {
		// The new map is filled completely before it replaces mGroups, so readers see either the
		// old tree or the new one.
		SparseArray<Group> newGroups = new SparseArray<Group>();
		List<Group> dbGroups = GroupManager.getDao().getGroups(activity);

		for (Group group : dbGroups) {
			newGroups.put(group.getId(), group);
		}
		if (newGroups.get(0) == null) {
			// if root group is not present - add it manually
			ROOT.removeChildrens();
			// ROOT's children were cleared just before, because the same ROOT object is reused on
			// every reload and would otherwise keep children from earlier loads.
			newGroups.put(0, ROOT);
		}

		assignChildrens(newGroups);
		mGroups = newGroups;
	}

	private void assignChildrens(SparseArray<Group> groups) {
		// Links each group to its parent by id; a group whose parent id is absent from the map
		// stays unlinked. Example: 0 root, 5 with parent 0 and 7 with parent 5 give root, then 5,
		// then 7. If several groups are default, the last in ascending key order, the highest id,
		// becomes mDefaultGroup.
		Group parent = null;
		for (int i = 0; i < groups.size(); i++) {
			int key = groups.keyAt(i);
			Group group = groups.get(key);
			if (group.getParentId() != NO_PARENT) {
				parent = groups.get(group.getParentId());
				if (parent != null) {
					parent.addChild(group);
				}
			}
			if (group.isDefault()) {
				mDefaultGroup = group;
			}
		}
	}

	/**
	 * Returns the group followed by its ancestors, nearest first. It stops at a group with
	 * NO_PARENT or at the first parent id missing from the map; with the tree above, group 7 gives
	 * [7, 5, 0]. It returns null if either the group or the map is null.
	 */
	private List<Group> getPath(Group current) {
		List<Group> path = null;
		if (current != null && mGroups != null) {
			path = new ArrayList<Group>();
			path.add(current);
			while (current.getParentId() != NO_PARENT) {
				current = mGroups.get(current.getParentId());
				if (current == null) {
					break;
				}
				path.add(current);
			}

		}
		return path;

	}

	public Group getCurrentGroup() {
		return mCurrentGroup;
	}

	// makes the group current and returns its path up to the root
	public List<Group> changeGroupTo(Group group) {
		// Reference comparison: choosing the current group again returns the cached path without
		// recomputing it.
		if (group != mCurrentGroup) {
			mCurrentGroup = group;
			mCurrentPath = getPath(group);
		}
		return mCurrentPath;
	}

	public List<Group> changeGroupToParent() {
		int parentId = mCurrentGroup.getParentId();
		// At a top-level group the current path is returned unchanged. Otherwise the parent is
		// looked up in mGroups, and an id absent there makes the current group and path null.
		return (parentId != NO_PARENT) ? changeGroupTo(mGroups.get(parentId)) : mCurrentPath;
	}

	public List<Group> changeGroupToDefault() {
		return changeGroupTo(mDefaultGroup);
	}

	private String getSelection(String searchQuery, String customSelection) {
		StringBuffer sb = new StringBuffer();

		// Example: excluded ids {"3", "9"}, no search text and custom "starred=?" give "_id NOT IN
		// (?,?) AND display_name<>'' AND starred=?".
		if (mExcludedContactIds != null && mExcludedContactIds.length > 0) {
			// Note: the IN operator does not work well when the number of
			// arguments gets large.
			String[] placeholders = new String[mExcludedContactIds.length];
			Arrays.fill(placeholders, "?");
			sb.append("_id NOT IN (" + StringUtils.join(",", placeholders) + ")");
		}

		if (sb.length() > 0) {
			sb.append(" AND ");
		}

		if (searchQuery != null) {
			sb.append("display_name LIKE ?");
		} else {
			// Without search text, rows with an empty name are left out; NULL names also fail this
			// comparison in SQLite.
			sb.append("display_name<>''");
		}

		if (customSelection != null) {
			sb.append(" AND " + customSelection);
		}

		return sb.toString();
	}

	private String[] getSelectionArgs(String searchQuery, String... customArgs) {
		List<String> args = new ArrayList<String>();
		if (mExcludedContactIds != null && mExcludedContactIds.length > 0) {
			Collections.addAll(args, mExcludedContactIds);
		}
		if (searchQuery != null) {
			// The stored search text is wrapped in % so LIKE matches it anywhere in the name.
			args.add("%" + mSearchQuery + "%");
		}
		if (customArgs != null) {
			Collections.addAll(args, customArgs);
		}
		// With the example above the arguments are ["3", "9", "1"]; an empty list becomes null so
		// the loader gets no arguments at all.
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	public Loader<Cursor> getCursorLoader(Activity activity) {
		// Any other type, null included, gets the phone loader.
		if (mType == ContactsFilter.BUDDY) {
			return getBuddyCursor(activity);
		} else if (mType == ContactsFilter.FAVORITE) {
			return getFavoriteCursorLoader(activity);
		} else if (mType == ContactsFilter.ALL) {
			return getAllCursorLoader(activity);
		} else {
			return getPhoneCursorLoader(activity);
		}
	}

	private Loader<Cursor> getPhoneCursorLoader(Activity activity) {
		// With search text the provider's filter URI does the matching, with the text URI-encoded
		// as a path segment. The where clause only excludes ids, on CONTACT_ID because these rows
		// are phone numbers, and its arguments are the excluded ids alone. COLLATE LOCALIZED sorts
		// by the device locale.
		Uri contentFilterUri = Phone.CONTENT_FILTER_URI;
		Uri uri = null;
		if (mSearchQuery == null) {
			uri = Phone.CONTENT_URI;
		} else {
			String textQuery = Uri.encode(mSearchQuery);
			uri = Uri.withAppendedPath(contentFilterUri, textQuery);
		}

		String where = null;
		if (mExcludedContactIds != null && mExcludedContactIds.length > 0) {
			String[] placeholders = new String[mExcludedContactIds.length];
			Arrays.fill(placeholders, "?");
			where = Phone.CONTACT_ID + " NOT IN (" + StringUtils.join(",", placeholders) + ")";
		}

		return new CursorLoader(activity, uri, PHONE_PROJECTION, where, getSelectionArgs(null), SORT_ORDER + " COLLATE LOCALIZED ASC");
	}

	private Loader<Cursor> getFavoriteCursorLoader(Activity activity) {
		String[] projection = PROJECTION;

		String sortOrder = SORT_ORDER + " COLLATE LOCALIZED ASC";

		Uri uri = null;
		if (mSearchQuery == null) {
			uri = Contacts.CONTENT_URI;
		} else {
			uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery));
		}

		// Text search again comes from the filter URI, so getSelection gets no search text; "1" is
		// appended after the excluded ids to fill the starred placeholder.
		String where = getSelection(null, Contacts.STARRED + "=?");

		return new CursorLoader(activity, uri, projection, where, getSelectionArgs(null, "1"), sortOrder);
	}

	private Loader<Cursor> getAllCursorLoader(Activity activity) {
		String[] projection = PROJECTION;
		String sortOrder = SORT_ORDER + " COLLATE LOCALIZED ASC";

		Uri uri = null;
		if (mSearchQuery == null) {
			uri = Contacts.CONTENT_URI;
		} else {
			uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery));
		}

		// Same as the favourite query without the starred condition.
		String where = getSelection(null, null);
		return new CursorLoader(activity, uri, projection, where, getSelectionArgs(null), sortOrder);
	}

	private Loader<Cursor> getBuddyCursor(Activity activity) {
		Account account = Authenticator.getAccount(activity);
		String[] projection = PROJECTION;
		String where = getSelection(null, null);
		String sortOrder = SORT_ORDER + " COLLATE LOCALIZED ASC";
		Uri baseUri = Contacts.CONTENT_URI;
		// When an account exists, its name and type are added as ACCOUNT_NAME and ACCOUNT_TYPE
		// query parameters for the provider to filter on; without one the plain contacts URI is
		// used.
		if (account != null) {
			baseUri = baseUri.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.build();
		}

		// The search text filters the names, with the rows then in id order.
		if (TextUtils.isEmpty(mSearchQuery)) {
			// Unlike the other loaders, this one matches names with LIKE in the selection rather
			// than through the filter URI, and it treats an empty string like no text.
			return new CursorLoader(activity, baseUri, projection, where, getSelectionArgs(null), sortOrder);
		}

		return new CursorLoader(activity, baseUri, projection, getSelection(mSearchQuery, null), getSelectionArgs(mSearchQuery), "_id");
	}

	public void setTextQuery(String searchQuery) {
		mSearchQuery = searchQuery;
	}

	public String getTextQuery() {
		return mSearchQuery;
	}

	public void setType(ContactsFilter type) {
		mType = type;
	}

	public ContactsFilter getType() {
		return mType;
	}

	public void setExcludedContactIds(String[] contactIds) {
		mExcludedContactIds = contactIds;
	}

	public Loader<Cursor> getBuddyMapCursorLoader(Activity a) {
		// Delegates to ContactPartialViewDataLoader, using neither the search text, the filter nor
		// the excluded ids.
		return ContactPartialViewDataLoader.getCursorLoader(a);
	}
}
