/*
 * Hosts ContactBadgeFragment in a title-less activity. newInstance packs the SIP URI and the
 * optional contact into the intent, and onCreate unpacks them and adds the fragment to the frame
 * container.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;

public class ContactBadgeFragmentActivity extends AppCompatActivity {
    private static final String EXTRA_CONTACT = "EXTRA_CONTACT";
    private static final String EXTRA_URI = "EXTRA_URI";

    public static Intent newInstance(Context context, SipFormattedUri uri, @Nullable Contact contact) {
        Intent intent = new Intent(context, ContactBadgeFragmentActivity.class);
        intent.putExtra(EXTRA_CONTACT, contact);
        intent.putExtra(EXTRA_URI, uri);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; calling it afterwards makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.details_dialog_activity);
        SipFormattedUri uri = getIntent().getParcelableExtra(EXTRA_URI);
        Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
        ContactBadgeFragment fragment = ContactBadgeFragment.newInstance(uri, contact);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, fragment)
                .commit();
    }
}
