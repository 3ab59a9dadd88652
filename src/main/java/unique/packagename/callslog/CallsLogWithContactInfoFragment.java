/*
 * newInstance builds this fragment from the log event and a contact id. onCreate looks the contact
 * up once by that id. getName prefers the contact's display name and falls back to the base name
 * when the lookup gives null, while getSubTitle shows the event's number.
 */
package unique.packagename.callslog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.contacts.Contact;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;

/**
 * Calls log entry details of a number that is already a contact: it shows the contact's name, the
 * number below it, and no offer to save the number.
 */
public class CallsLogWithContactInfoFragment extends CallsLogInfoFragment {

	private static final String KEY_CONTACT_ID = "contact_id";

	private Contact mContact;

	public static CallsLogWithContactInfoFragment newInstance(@NonNull EventData data, long contactId) {
		CallsLogWithContactInfoFragment fragment = new CallsLogWithContactInfoFragment();
		Bundle b = new Bundle();
		b.putParcelable(KEY_EVENT_DATA, data);
		b.putLong(KEY_CONTACT_ID, contactId);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the contact is known by the time the base view is
		// built.
		mContact = ContactsDAOProvider.getProvider().fetchByContactId(getArguments().getLong(KEY_CONTACT_ID));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Hidden after super.onCreateView has built the view that holds this section.
		mAddUserSection.setVisibility(View.GONE);
		return view;
	}

	@Override
	protected String getName() {
		return mContact != null ? mContact.getDisplayName() : super.getName();
	}

	@Override
	protected String getSubTitle() {
		return eventData.getNumber();
	}
}
