package unique.packagename.features.tellfriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.util.VersionManager;

/**
 * The ways to invite friends this build offers (VersionManager.INVITE_FRIENDS_OPTIONS). An SMS
 * invite goes to the number handed in, or first picks the friend's number from the contacts.
 */
public class TellFriendActivity extends VippieActionBarActivity {

	/**
	 * A number to invite by SMS, as a shared contact card gives it; without it one is picked.
	 */
	public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

	private static final int PICK_NUMBER = 1;

	private TellFriendUtils mTellFriendUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTellFriendUtils = new TellFriendUtils(this);

		final int[] options = VersionManager.INVITE_FRIENDS_OPTIONS;
		String[] labels = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			labels[i] = getString(getLabel(options[i]));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tell(options[position]);
			}
		});
		setContentView(list);
	}

	private static int getLabel(int option) {
		switch (option) {
		case VersionManager.INVITE_SMS:
			return R.string.push_notyfication_sms;
		case VersionManager.INVITE_EMAIL:
			return R.string.tell_friends_by_email;
		case VersionManager.INVITE_FACEBOOK:
			return R.string.tell_friends_by_facebook;
		default:
			return R.string.tell_friends_by_twitter;
		}
	}

	private void tell(int option) {
		switch (option) {
		case VersionManager.INVITE_SMS:
			String number = getIntent().getStringExtra(EXTRA_NUMBER);
			if (number != null) {
				mTellFriendUtils.tellBySms(number);
			} else {
				startActivityForResult(ContactsFragmentActivity.newInstance(this,
						ContactPickMode.PICK_PHONE_NUMBER_FOR_TELL_SMS, ContactsFilter.ALL), PICK_NUMBER);
			}
			break;
		case VersionManager.INVITE_EMAIL:
			mTellFriendUtils.tellByEmail();
			break;
		case VersionManager.INVITE_FACEBOOK:
			mTellFriendUtils.tellByFacebook();
			break;
		case VersionManager.INVITE_TWITTER:
			mTellFriendUtils.tellByTwitter();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_NUMBER && resultCode == RESULT_OK && data != null) {
			SipUri uri = data.getParcelableExtra(ContactsCursorFragmentAbstract.EXTRA_URI);
			if (uri != null) {
				mTellFriendUtils.tellBySms(uri.getUser());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public String getName() {
		return getString(R.string.more_tell_friends);
	}
}
