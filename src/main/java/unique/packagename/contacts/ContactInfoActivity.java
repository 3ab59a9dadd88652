/*
 * Builds the whole screen once, in onCreate. It fetches the contact by the id in the intent and
 * shows its name and photo. It then fills the numbers list and, for a contact with a buddy phone,
 * adds the chat options fragment. When no contact is found, only the name from
 * EXTRA_NOT_A_CONTACT_NUMBER (null if absent) and a placeholder photo are shown, and the rest is
 * skipped; getName then returns null.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * A phone-book contact: photo and name, a row of actions for each number and, for a buddy, the
 * chat options of its login. Extra "EXTRA_CONTACT_ID" names the contact; a member that is no
 * contact shows the name given in "EXTRA_NOT_A_CONTACT_NUMBER".
 */
public class ContactInfoActivity extends VippieActionBarActivity {

    private static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
    private static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";

    private Contact mContact;

    public static Intent newInstance(Context context, Contact contact) {
        // Only the id travels, so the screen reads the contact fresh from the provider each time
        // it is created.
        return new Intent(context, ContactInfoActivity.class).putExtra(EXTRA_CONTACT_ID, contact.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_info);
        // A missing extra looks up id -1; a null result takes the no-contact path below.
        mContact = ContactsDAOProvider.getProvider().fetchByContactId(getIntent().getLongExtra(EXTRA_CONTACT_ID, -1));
        String name = mContact != null ? mContact.getDisplayName() : getIntent().getStringExtra(EXTRA_NOT_A_CONTACT_NUMBER);
        ((TextView) findViewById(R.id.name)).setText(name);
        // Without a contact there is no photo URI, and the name shown drives the placeholder.
        AppImageLoader.getInstance().displayPhoto(mContact != null ? mContact.getThumbnailUri() : null,
                (ImageView) findViewById(R.id.avatar_image), name);
        setActionBarTitle(name);
        if (mContact == null) {
            return;
        }

        // Each phone becomes one row of the numbers list; the rate map starts empty.
        Phone[] phones = mContact.getPhoneList().toArray(new Phone[0]);
        ((LinearListView) findViewById(R.id.contact_numbers_list)).setAdapter(new NumbersListAdapter(this, phones, mContact,
                new HashMap<String, ICheckRateHandler.RateInfo>(), null, true));

        Phone buddy = mContact.getFirstBuddyPhone();
        // Only on a first create: after a restore the fragment manager brings the fragment back by
        // itself, and adding it again would stack a second copy. The buddy's login is passed as
        // both of the last two arguments.
        if (buddy != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, PolicyOptionsChatFragment.newInstance(mContact, buddy.getLogin(), buddy.getLogin()))
                    .commit();
        }
    }

    @Override
    public String getName() {
        return mContact != null ? mContact.getDisplayName() : null;
    }
}
