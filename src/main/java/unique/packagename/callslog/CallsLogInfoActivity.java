/*
 * Builds intents that open an event detail screen, and picks that screen's fragment from those
 * extras when it is created. The contact id travels as a long extra. When it is absent,
 * getFragment reads the default of -1 and shows the plain info fragment; otherwise it shows the
 * fragment that also takes the contact.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.events.data.EventData;

public class CallsLogInfoActivity  extends InnerActivity{

	private static final String KEY_EVENT_CONTACT_ID = "contact_id";

	private static final String KEY_EVENT_DATA = "event_data";

	public static Intent newInstance(Context context, @NonNull EventData eventData, long contactId){
		final Intent intent =  new Intent(context, CallsLogInfoActivity.class);
		intent.putExtra(KEY_EVENT_DATA, eventData);
		intent.putExtra(KEY_EVENT_CONTACT_ID, contactId);
		return intent;
	}

	public static Intent newInstance(Context context, @NonNull EventData eventData){
		final Intent intent =  new Intent(context, CallsLogInfoActivity.class);
		intent.putExtra(KEY_EVENT_DATA, eventData);
		return intent;
	}
	@Override
	public Fragment getFragment() {
		// A caller that passes -1 to the three-argument newInstance gets the same fragment as one
		// that passes no contact id.
		final long contactId = getIntent().getLongExtra(KEY_EVENT_CONTACT_ID, -1);
		Fragment fragment;
		if(contactId == -1){
			fragment = CallsLogInfoFragment.newInstance((EventData)getIntent().getParcelableExtra(KEY_EVENT_DATA));
		} else {
			fragment = CallsLogWithContactInfoFragment.newInstance((EventData)getIntent().getParcelableExtra(KEY_EVENT_DATA), contactId);
		}
		return fragment;
	}

}
