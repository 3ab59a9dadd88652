/*
 * Reuses the message-recipient picker as a number picker. When a phone is chosen, it returns that
 * SipUri under EXTRA_URI with RESULT_OK and finishes.
 */
package unique.packagename.features.transfer;

import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.messages.MessageCreateActivity;

public class ContactPickerActivity extends MessageCreateActivity {

	public static final String EXTRA_URI = "extra_uri";

	/**
	 * Choosing a contact alone does nothing; only choosing a phone ends the activity.
	 */
	@Override
	public void onContactChosen(long id, String displayName) {

	}

	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isDefaultPhone,
			Contact contact) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_URI, sipUri);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();		
	}

	@Override
	public String getName() {
		return null;
	}

}
