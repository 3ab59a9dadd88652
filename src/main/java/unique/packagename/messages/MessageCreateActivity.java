package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.view.ContactsSearchQuery;

/**
 * Starts a new conversation: the user picks a contact's number (or types one) in the contact
 * list, and the conversation with it opens.
 */
public class MessageCreateActivity extends InnerActivity {

    private static final String EXTRA_FILTER = "EXTRA_FILTER";
    private static final String EXTRA_TYPE_CHANGE_ALLOWED = "EXTRA_TYPE_CHANGE_ALLOWED";

    /**
     * @param typeChangeAllowed whether the list offers the other contact filters too
     */
    public static Intent newInstance(Context context, ContactsFilter filter, boolean typeChangeAllowed) {
        return new Intent(context, MessageCreateActivity.class)
                .putExtra(EXTRA_FILTER, filter)
                .putExtra(EXTRA_TYPE_CHANGE_ALLOWED, typeChangeAllowed);
    }

    @Override
    public Fragment getFragment() {
        ContactsFilter filter = (ContactsFilter) getIntent().getSerializableExtra(EXTRA_FILTER);
        PickNumberFragment fragment = new PickNumberFragment();
        fragment.setArguments(ContactsListFragment.newInstance(filter != null ? filter : ContactsFilter.ALL,
                ContactPickMode.PICK_PHONE_NUMBER, getIntent().getBooleanExtra(EXTRA_TYPE_CHANGE_ALLOWED, true)).getArguments());
        return fragment;
    }

    /**
     * A contact row was tapped; its number is chosen next.
     */
    public void onContactChosen(long id, String displayName) {
    }

    /**
     * Opens the conversation with the chosen number.
     */
    public void onPhoneChosen(SipUri sipUri, boolean isDefaultPhone, Contact contact) {
        startActivity(MessagesFragmentActivity.newInstance(this, sipUri, contact));
        finish();
    }

    @Override
    public String getName() {
        return getString(R.string.contacts_title);
    }

    /**
     * The contact list in number picking mode, telling this activity what was chosen.
     */
    public static class PickNumberFragment extends ContactsListFragment {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor row = (Cursor) parent.getItemAtPosition(position);
            ((MessageCreateActivity) getActivity()).onContactChosen(id, row != null ? row.getString(ContactsSearchQuery.DISPLAY_NAME) : null);
            super.onItemClick(parent, view, position, id);
        }

        @Override
        protected void handlePhoneNumber(SipUri uri, Contact contact) {
            ((MessageCreateActivity) getActivity()).onPhoneChosen(uri, false, contact);
        }
    }
}
