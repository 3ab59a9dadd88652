/*
 * Runs on each launch to start the events and notification services and mark the application
 * running. It then checks a flag stored in the account's user data to tell a first run from later
 * ones. A first run creates the storage directories and sets the flag; later runs increment and
 * commit the launch counter. The return value is true only on the first run.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.service.EventsService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StorageUtils;

public class FirstRunStrategy {
	
	public static boolean initialize(final Activity activity) {
		EventsService.startService(activity);
		NotificationService.startService(activity);
		VippieApplication.setApplicationRunning(true);
		Account account = Authenticator.getAccount(activity);
		AccountManager accountManager = AccountManager.get(activity);
		String firstRun = accountManager.getUserData(account, "firstRun");
		if(TextUtils.isEmpty(firstRun)) {
			Log.d("FirstRun initialize");
			Log.d("New device Id sip instance like: " + DeviceId.getDeviceIdSipInstanceLikeFormat());
			Log.d("New device Id for reg: " + DeviceId.generateVippieRegistrationLikeUdidNew(activity));
			createDirectories(activity);
			// The flag lives in the account's user data, so removing the account makes the next
			// call count as a first run again.
			accountManager.setUserData(account, "firstRun", "false");
			final SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.get("feedback_request_shown").getValueBoolean();
		} else {
			final SettingsEditor editor = VippieApplication.getSettings().getEditor();
			int launchesNo = editor.get("launch_counter").getValueInt();
			launchesNo++;
			editor.get("launch_counter").setValue(launchesNo);
			editor.commit();
			Log.d("App launch counter value: "+launchesNo);
		}
		return TextUtils.isEmpty(firstRun);
	}
	

	/**
	 * Creates necessary directories
	 */
    private static void createDirectories(final Context context) {
    	StorageUtils.init(context);
    }  
	
}
