/*
 * Offers to upload contacts during registration and then hands over to the Main activity. On
 * creation it looks up the app's account and, if there is none, starts the system add-account flow
 * for the app's account type. OK stores the upload flag in the account's user data, and Cancel
 * skips it. Both buttons, like Back, start Main and close this screen, and on destroy automatic
 * contacts sync is switched on for whatever account exists then.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;

public class SynchronizationOptionsActivity extends Activity {

	private static final String TAG = "SynchronizationOptionsA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synchronization_options_activity);
		
		TextView text = (TextView)findViewById(R.id.contacts_synchronization_title);	
		text.setText(String.format(getString(R.string.contacts_synchronization_title), getString(R.string.app_name)));
	
		TextView description = (TextView)findViewById(R.id.contacts_synchronization_description);
		description.setText(getString(R.string.contacts_synchronization_description));

		// The account is read once here. The OK button reads it again, so one added later through
		// the flow below is seen.
		final Account account = Authenticator.getAccount(this);
		final AccountManager accountManager = AccountManager.get(this);

		/**
		 * current account is null, user should personally add his account
		 */
		if (account == null) {
			String accountType = getText(R.string.account_type).toString();
			// Passing this activity lets AccountManager open the add-account screen itself; the
			// returned future is ignored, so setup goes on without waiting for it.
			AccountManager.get(this).addAccount(accountType, null, null, null,
					this, null, null);
		} 

		TextView buttonOk = (TextView) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				Account current = Authenticator.getAccount(SynchronizationOptionsActivity.this);
				if (current != null) {
					// The flag is stored as the string "true"; with no account, the tap only
					// leaves the screen.
					accountManager.setUserData(current, "contacts_sync_upload_contact_enable", "true");
				}
				finishActivity();
			}
		});
		
		TextView buttonCancel = (TextView) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View aView) {
				finishActivity();
			}
		});		
		
	
	}
	

	private void finishActivity() {
		startActivity(new Intent(this, Main.class));
		finish();		
	}
	
	@Override
	protected void onDestroy() {
		ContentResolver.setSyncAutomatically(Authenticator.getAccount(this), ContactsContract.AUTHORITY, true);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, Main.class));
		// Main is started before the default back handling finishes this activity.
		super.onBackPressed();
	}
	
}
