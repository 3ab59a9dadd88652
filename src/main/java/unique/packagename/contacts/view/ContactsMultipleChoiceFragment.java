/*
 * Lets the user tick several contacts and hand them back to the host activity. onCreate reads ids
 * to leave out from the activity's intent into the query. Clicks copy each row's checked state
 * into mCheckedItems, and onLoadFinished re-checks selected rows after every reload so ticks
 * survive filtering. Tapping the invite container fetches every selected contact. The list goes to
 * an OnMultipleChoiceListener activity, or otherwise is returned as the activity result before the
 * activity finishes.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;

public class ContactsMultipleChoiceFragment extends ContactsCursorFragmentAbstract {
	public static final String INTENT_EXTRA_CONTACTS = "contacts";
	public static final String KEY_MULTIPLE_CONTACTS_EXTRA = "key_multiple_contacts_picked";
	private static final String TAG = "ContactsMultipleC";
    private Set<Long> mCheckedItems = new HashSet<>();

	public static ContactsMultipleChoiceFragment newInstance(ContactsFilter type, ContactPickMode pickMode) {
        ContactsMultipleChoiceFragment f = new ContactsMultipleChoiceFragment();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        args.putInt("mode", pickMode.ordinal());
        f.setArguments(args);
        return f;
    }
	
	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity());
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Intent args = getActivity().getIntent();
		// The extra holds contact ids as strings; ContactsSearchQuery turns them into a NOT IN
		// clause so these contacts are not listed.
		if (args != null && args.hasExtra(INTENT_EXTRA_CONTACTS)) {
			mQueryParams.setExcludedContactIds(args.getStringArrayExtra(INTENT_EXTRA_CONTACTS));
		}
		mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode,
				R.layout.contacts_multiple_choice_row);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_multiple_choice_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View rootView = super.onCreateView(inflater, container, state);
		rootView.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		rootView.findViewById(R.id.contacts_invite_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Contacts are fetched by id only at tap time, in HashSet iteration order.
				ArrayList<Contact> result = new ArrayList<Contact>(mCheckedItems.size());
				for (Long checkedItem : mCheckedItems) {
					result.add(ContactsDAOProvider.getProvider().fetchByContactId(checkedItem));
				}
		        // An activity implementing OnMultipleChoiceListener stays open and receives the
		        // list directly. Otherwise the list is packed under KEY_MULTIPLE_CONTACTS_EXTRA
		        // with RESULT_OK and the activity is closed.
		        if (getActivity() instanceof OnMultipleChoiceListener) {
		        	((OnMultipleChoiceListener) getActivity()).onContactsChosen(result);
		        } else {
					Intent data = new Intent();
					data.putParcelableArrayListExtra(KEY_MULTIPLE_CONTACTS_EXTRA, result);
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
		        }
			}
		});
		setActionBarTitle(R.string.contacts_invite_title);
		return rootView;
	}

	public interface OnMultipleChoiceListener {
		public void onContactsChosen(ArrayList<Contact> selectedContacts);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		// Selected rows are checked again after each reload, because a new cursor gives the list
		// new row positions.
		if (!mCheckedItems.isEmpty()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mCheckedItems.contains(mAdapter.getItemId(i))) {
					getListView().setItemChecked(i, true);
				}
			}
		}

	}

	@Override
	public void filter(String query) {
		if (isAdded()) {
			// Empty text becomes null, meaning no search; unlike ContactsListFragment there is no
			// footer to update afterwards.
			query = TextUtils.isEmpty(query) ? null : query;
			mQueryParams.setTextQuery(query);
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The row's current checked state decides the update, so the set follows what the list
		// shows; rows that are not Checkable leave the selection unchanged.
		if (view instanceof Checkable) {
			if (((Checkable) view).isChecked()) {
				mCheckedItems.add(id);
			} else {
				mCheckedItems.remove(id);
			}
		}
	}
}
