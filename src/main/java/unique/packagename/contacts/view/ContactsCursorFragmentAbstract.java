/*
 * Drives a contact list through two loaders: one for the buddy map and one for the search query.
 * Their cursors reach the subclass adapter through onLoadFinished. The query parameters are shared
 * mutable state: changePage and filter update the type or the text and restart the query loader,
 * so each tab tap or keystroke reloads the list. The subclass must set mAdapter before
 * onActivityCreated attaches it. Row taps act by pick mode, either opening the contact or
 * finishing the host activity with a result.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * Base of the contact lists. Arguments "type" (ContactsFilter ordinal), "mode" (ContactPickMode
 * ordinal) and "isTypeChangeAllowed" set it up; subclasses give the query, the layout (with a
 * ListView @android:id/list and a @id/bottom_bar) and the adapter, set in onCreate. The children
 * of the bottom bar switch the filter, in ContactsFilter order; text typed in a @id/contacts_search
 * box filters the list.
 */
public abstract class ContactsCursorFragmentAbstract extends VippieListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String EXTRA_URI = "EXTRA_URI";
    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    /**
     * Built by getContactsQuery in onCreate and changed by changePage and filter. The loaders read
     * it when they are created.
     */
    protected ContactsSearchQuery mQueryParams;
    protected ContactPickMode mPickMode = ContactPickMode.NORMAL;
    /**
     * The subclass must set this before onActivityCreated, which hands it to the list and later
     * swaps cursors into it.
     */
    protected ContactsBaseCursorAdapter mAdapter;
    private boolean mTypeChangeAllowed;
    private ViewGroup mBottomBar;
    private ContentObserver mContactObserver;
    /**
     * Holds the handler of the last edit action so onActivityResult can pass results back to it.
     */
    private PhoneBookActionsHandler mPhoneBookActions;

    protected abstract ContactsSearchQuery getContactsQuery();

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        mQueryParams = getContactsQuery();
        // Bundle.getInt gives 0 for a missing key, so an absent type or mode selects the first
        // constant. An ordinal out of range throws.
        mQueryParams.setType(ContactsFilter.values()[args.getInt("type")]);
        mPickMode = ContactPickMode.values()[args.getInt("mode")];
        mTypeChangeAllowed = args.getBoolean("isTypeChangeAllowed");
        mQueryParams.reloadContactGroups(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mBottomBar = (ViewGroup) view.findViewById(R.id.bottom_bar);
        if (mBottomBar != null) {
            // The bar is hidden when filter switching is not allowed, though its listeners are
            // still set.
            mBottomBar.setVisibility(mTypeChangeAllowed ? View.VISIBLE : View.GONE);
            // Child i selects the i-th ContactsFilter; children beyond the number of filters get
            // no listener.
            for (int i = 0; i < mBottomBar.getChildCount() && i < ContactsFilter.values().length; i++) {
                final ContactsFilter filter = ContactsFilter.values()[i];
                mBottomBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changePage(filter);
                    }
                });
            }
        }
        View search = view.findViewById(R.id.contacts_search);
        if (search != null) {
            ((TextView) search).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change restarts the query loader with the new text.
                    filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        // Only this mode lets the list keep several rows checked; row taps in this mode do nothing
        // in onItemClick.
        if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        // initLoader reuses an existing buddy-map loader across recreation. changePage then
        // restarts the main query so it matches the current type.
        getLoaderManager().initLoader(ContactsSearchQuery.QUERY_BUDDY_MAP, null, this);
        changePage(mQueryParams.getType());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the contacts URI with descendant notifications, and dropped in onStop, so
        // it hears changes only while the fragment is started.
        mContactObserver = getContactChangeObserver();
        if (mContactObserver != null) {
            getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    mContactObserver);
        }
    }

    @Override
    public void onStop() {
        if (mContactObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
        super.onStop();
    }

    /**
     * The menu of a contact row (the list registers it in NORMAL mode): view, edit or delete the
     * contact in the phone book.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, R.string.menu_view_contact, 0, R.string.menu_view_contact);
        menu.add(0, R.string.menu_edit_contact, 0, R.string.menu_edit_contact);
        menu.add(0, R.string.menu_delete, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.menu_view_contact:
                PhoneBookActionsHandler.performPreviewContact(getActivity(), contactId(item));
                return true;
            case R.string.menu_edit_contact:
                // The handler returned by perform is kept so that onActivityResult can reach it.
                mPhoneBookActions = new PhoneBookActionsHandler.EditContactAction(contactId(item)).perform(this);
                return true;
            case R.string.menu_delete:
                PhoneBookActionsHandler.performDeleteContact(getActivity(), contactId(item));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private static long contactId(MenuItem item) {
        // Uses the adapter row id as the contact id; CursorAdapter takes that id from the cursor's
        // _id column.
        return ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach only the last edit action started; nothing is forwarded before any edit.
        if (mPhoneBookActions != null) {
            mPhoneBookActions.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Told of every contacts change while the list is started; none by default, the loaders
     * already follow their own data.
     */
    protected ContentObserver getContactChangeObserver() {
        return null;
    }

    protected void changePage(ContactsFilter filter) {
        mQueryParams.setType(filter);
        if (mBottomBar != null) {
            for (int i = 0; i < mBottomBar.getChildCount(); i++) {
                // Only the child whose index equals the filter's ordinal is marked selected.
                mBottomBar.getChildAt(i).setSelected(i == filter.ordinal());
            }
        }
        getLoaderManager().restartLoader(ContactsSearchQuery.QUERY_ID, null, this);
    }

    public void filter(String query) {
        mQueryParams.setTextQuery(query);
        getLoaderManager().restartLoader(ContactsSearchQuery.QUERY_ID, null, this);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.contacts_title);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id chooses between the buddy-map query and the main search query, both built
        // from mQueryParams.
        return id == ContactsSearchQuery.QUERY_BUDDY_MAP ? mQueryParams.getBuddyMapCursorLoader(getActivity())
                : mQueryParams.getCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == ContactsSearchQuery.QUERY_BUDDY_MAP) {
            mAdapter.swapBuddyMapCursor(cursor);
        } else {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ContactsSearchQuery.QUERY_BUDDY_MAP) {
            // A null cursor yields an empty map, so no row keeps stale buddy data after a reset.
            mAdapter.swapBuddyMapCursor(null);
        } else {
            // swapCursor, unlike changeCursor, does not close the old cursor, which the loader
            // still owns.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * NORMAL opens the contact; PICK_CONTACT_ID returns the contact's id and lookup key; the
     * phone number modes let the user choose one of the contact's numbers.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mPickMode) {
            case NORMAL:
                startActivity(new Intent(getActivity(), ContactInfoActivity.class).putExtra("EXTRA_CONTACT_ID", id));
                break;
            case PICK_CONTACT_ID:
                Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(id);
                // If the contact can no longer be fetched, the lookup key extra is null while the
                // id is still returned.
                Intent data = new Intent().putExtra("contact_id", id)
                        .putExtra("contact_lookup_key", contact == null ? null : contact.getLookupKey());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
            case PICK_MULTIPLE_VIPPIE_NUMBER:
                // Taps only toggle the check state, which the list in multiple choice mode handles
                // itself.
                break;
            default:
                // The remaining PICK_PHONE_NUMBER modes all go through number selection.
                pickPhoneNumber(id);
                break;
        }
    }

    private void pickPhoneNumber(long contactId) {
        final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
        // A contact that cannot be fetched, or that has no numbers, makes the tap do nothing.
        if (contact == null || contact.getPhonesCount() == 0) {
            return;
        }
        final List<Phone> phones = contact.getPhoneList();
        // A single number is taken at once, without a dialog.
        if (phones.size() == 1) {
            handlePhoneNumber(phones.get(0), contact);
            return;
        }
        // The labels keep the order of phones, so the dialog's which index maps straight back to
        // the chosen Phone.
        String[] numbers = new String[phones.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = phones.get(i).getNumber();
        }
        new AlertDialog.Builder(getActivity()).setTitle(contact.getDisplayName())
                .setItems(numbers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlePhoneNumber(phones.get(which), contact);
                    }
                }).show();
    }

    /**
     * Ends the pick with the chosen number (and its contact, when there is one).
     */
    protected void handlePhoneNumber(SipUri uri, Contact contact) {
        Intent data = new Intent();
        data.putExtra(EXTRA_URI, uri);
        data.putExtra(EXTRA_CONTACT, contact);
        getActivity().setResult(Activity.RESULT_OK, data);
        // Finishing the host activity delivers the result to whoever started the picker.
        getActivity().finish();
    }
}
