/*
 * Watches a content URI and, for changes not caused by itself, sets a contactChange flag in
 * default shared preferences. The flag is left for other code to read. A nested receiver turns a
 * contact sync result broadcast into a toast.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class MyContentObserver extends ContentObserver {

	private ContactSyncStateReceiver				contactsSyncBroadcastReceiver;

	private Context context;

	public MyContentObserver(Handler h) {
		super(h);
	}

	public MyContentObserver(Handler h, Context ctx) {
		super(h);
		context = ctx;
	}

	class ContactSyncStateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("com.ccphone.pbx.CONTACTS_SYNC");
			// Only the values ok and fail show a toast; any other value does nothing.
			switch (response)
			{
				case "ok":
					Toast.makeText(VippieApplication.getContext(), R.string.contact_action_sync_done, Toast.LENGTH_LONG).show();

					break;
				case "fail":
					Toast.makeText(VippieApplication.getContext(), R.string.contact_action_sync_failed, Toast.LENGTH_LONG).show();
					break;
			}
		}
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		Log.e("ContatWaServic", "onChange");
		// Self-caused changes are skipped, so only changes from elsewhere raise the flag.
		if(!selfChange)
		{
			// apply writes asynchronously, so the handler thread is not blocked; the flag stays
			// true until other code resets it.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("contactChange", true).apply();
		}
	}
}
