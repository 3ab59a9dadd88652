/*
 * Shows the contact list with behaviour chosen by the pick mode. NORMAL mode adds an add-contact
 * button and a context menu. PICK_MULTIPLE_VIPPIE_NUMBER mode keeps a toggled set of contact ids.
 * PICK_PHONE_NUMBER mode shows a footer row that offers the typed text as a phone number. filter
 * stores the search text in mQueryParams, restarts loader 1 and then passes the text to the footer
 * logic. onLoadFinished runs after each reload and re-checks the rows whose ids are still
 * selected, so a selection survives filtering.
 */
package unique.packagename.contacts.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.registration.PhoneNumberUtil;

public class ContactsListFragment extends ContactsCursorFragmentAbstract {
    private ListFragmentFooter mFooterView;
    private FloatingActionButton mAddContactFab;
    /**
     * Ids of contacts toggled in PICK_MULTIPLE_VIPPIE_NUMBER mode; the set is kept across reloads,
     * so it may hold ids the current cursor does not show.
     */
    private Set<Long> mCheckedItems = new HashSet<>();

    /**
     * The filter and mode are stored as enum ordinals, not names, so their meaning depends on the
     * order of the constants in ContactsFilter and ContactPickMode.
     */
    public static ContactsListFragment newInstance(ContactsFilter type,
                                                   ContactPickMode pickMode,
                                                   boolean isTypeChangeAllowed) {
        ContactsListFragment f = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        args.putInt("mode", pickMode.ordinal());
        args.putBoolean("isTypeChangeAllowed", isTypeChangeAllowed);
        f.setArguments(args);
        return f;
    }

    public static ContactsListFragment newInstance(ContactsFilter type) {
        return newInstance(type, ContactPickMode.NORMAL, true);
    }

    public static ContactsListFragment newInstance(ContactPickMode pickMode) {
        return newInstance(ContactsFilter.ALL, pickMode, true);
    }

    @Override
    protected ContactsSearchQuery getContactsQuery() {
        return new ContactsSearchQuery(getActivity());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // ListFragmentFooter inflates this same row layout, so the number footer looks like a
        // contact row.
        mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode, R.layout.contacts_list_row);
    }

    private void handleFooterForPhoneNumbers(String query) {
        // The footer appears only for text of at least three characters that PhoneNumberUtil
        // accepts as a number. For null, shorter or other text, any existing footer is removed and
        // the field cleared, so the next match builds a new one; for example "12" removes it,
        // while "123" can add it.
        if (query == null || query.length() < 3 || !PhoneNumberUtil.isPhoneNumber(query)) {
            if (mFooterView != null) {
                getListView().removeFooterView(mFooterView);
                mFooterView = null;
            }
            return;
        }
        if (mFooterView == null) {
            mFooterView = new ListFragmentFooter(getContext());
            mFooterView.changeText(query);
            mFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The number is read from the footer when tapped, not captured from query, so
                    // it is the latest text given to changeText. It fills two fields of the
                    // SipUri, which is marked external before being handed to handlePhoneNumber.
                    SipUri sipUri = new SipUri(mFooterView.getText(), "", mFooterView.getText(), "");
                    sipUri.setExternal(true);
                    handlePhoneNumber(sipUri, null);
                }
            });
            getListView().addFooterView(mFooterView);
        } else {
            // An existing footer is reused and only its text is updated, so the list never gets a
            // second footer.
            mFooterView.changeText(query);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contact_list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rootview = super.onCreateView(inflater, container, state);
        mAddContactFab = (FloatingActionButton) rootview.findViewById(R.id.contacts_add_fab);
        // Only NORMAL mode offers adding a contact; every pick mode hides the button.
        if (mPickMode == ContactPickMode.NORMAL) {
            mAddContactFab.setVisibility(View.VISIBLE);
            mAddContactFab.setOnClickListener(getAddContactListener());
        } else {
            mAddContactFab.setVisibility(View.GONE);
        }
        setupActivityTitle();
        return rootview;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The context menu is registered only in NORMAL mode, so picking screens get no long-press
        // menu.
        if (mPickMode == ContactPickMode.NORMAL) {
            registerForContextMenu(getListView());
        }
    }

    private android.view.View.OnClickListener getAddContactListener() {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddContactActivity.class));
            }
        };
    }

    private void setupActivityTitle() {
        // PICK_PHONE_NUMBER, PICK_MULTIPLE_VIPPIE_NUMBER and any other mode not named here fall to
        // the default contacts title.
        switch (mPickMode) {
            case PICK_PHONE_NUMBER_FOR_SHARE:
                setActionBarTitle(R.string.vippie_share);
                break;
            case PICK_PHONE_NUMBER_FOR_TELL:
                setActionBarTitle(R.string.tell_who_invites_you);
                break;
            case PICK_PHONE_NUMBER_FOR_TELL_SMS:
                setActionBarTitle(R.string.more_tell_friends);
                break;
            case NORMAL:
            default:
                setActionBarTitle(R.string.contacts_title);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
            // A click toggles the id: the first click adds it and a second removes it. After each
            // change the host activity is told, if it implements ItemSelectionChangeListener;
            // other modes keep the base click handling.
            if (mCheckedItems.contains(id)) {
                mCheckedItems.remove(id);
            } else {
                mCheckedItems.add(id);
            }
            if (getActivity() instanceof ItemSelectionChangeListener){
                ((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Counts mCheckedItems, so ids outside the current cursor are included, matching
     * getCheckedContacts.
     */
    public int getCheckedCount() {
        return mCheckedItems.size();
    }


    /**
     * Fetches each selected contact by id from the DAO in HashSet iteration order, so the returned
     * list has no defined order.
     */
    public List<Contact> getCheckedContacts() {
        ArrayList<Contact> result = new ArrayList<>();
        for (Long aCheckedItem : mCheckedItems) {
            result.add(ContactsDAOProvider.getProvider().fetchByContactId(aCheckedItem));
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // Runs after the base class has taken the new cursor, walking every adapter row and
        // checking those whose id is selected. Example: selection {4, 9} with rows of ids 2, 4, 7
        // checks only position 1.
        if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER && !mCheckedItems.isEmpty()) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mCheckedItems.contains(mAdapter.getItemId(i))) {
                    getListView().setItemChecked(i, true);
                }
            }
        }

    }

    @Override
    public void filter(String query) {
        // Ignored while the fragment is not attached, since the loader manager and list view are
        // needed.
        if (isAdded()) {
            // Empty text becomes null, so the query sees no search text at all rather than an
            // empty one.
            query = TextUtils.isEmpty(query)? null : query;
            mQueryParams.setTextQuery(query);
            // Loader id 1 is the same value as ContactsSearchQuery.QUERY_ID; restarting drops the
            // old query so the new text takes effect.
            getLoaderManager().restartLoader(1, null, this);
            postQueryToFooter(query);
        }
    }

    private void postQueryToFooter(String query) {
        // Only PICK_PHONE_NUMBER updates the footer, then falls through to the shared break with
        // no further effect; modes not listed, NORMAL among them, do nothing.
        switch (mPickMode) {
            case PICK_PHONE_NUMBER:
                handleFooterForPhoneNumbers(query);
            case PICK_PHONE_NUMBER_FOR_SHARE:
            case PICK_PHONE_NUMBER_FOR_TELL:
            case PICK_PHONE_NUMBER_FOR_TELL_SMS:
            case PICK_MULTIPLE_VIPPIE_NUMBER:
                break;

        }

    }


}
