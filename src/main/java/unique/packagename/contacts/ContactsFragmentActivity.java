package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;

/**
 * Contact chooser screen: a contact list in a pick mode, or the multiple choice list. The chosen
 * contacts come back as the activity result.
 */
public class ContactsFragmentActivity extends InnerActivity {

    private static final String EXTRA_MODE = "extra_pick_mode";
    private static final String EXTRA_FILTER = "extra_filter";
    private static final String EXTRA_MULTIPLE = "extra_multiple";

    public static Intent newInstance(Context context, ContactPickMode mode, ContactsFilter filter) {
        return new Intent(context, ContactsFragmentActivity.class)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_FILTER, filter);
    }

    /**
     * Contacts whose ids the caller lists under ContactsMultipleChoiceFragment.INTENT_EXTRA_CONTACTS
     * are left out.
     */
    public static Intent newMutliChooserContacts(Context context, ContactsFilter filter) {
        return newInstance(context, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, filter).putExtra(EXTRA_MULTIPLE, true);
    }

    @Override
    public Fragment getFragment() {
        ContactsFilter filter = (ContactsFilter) getIntent().getSerializableExtra(EXTRA_FILTER);
        ContactPickMode mode = (ContactPickMode) getIntent().getSerializableExtra(EXTRA_MODE);
        if (getIntent().getBooleanExtra(EXTRA_MULTIPLE, false)) {
            return ContactsMultipleChoiceFragment.newInstance(filter, mode);
        }
        return ContactsListFragment.newInstance(filter, mode, true);
    }
}
