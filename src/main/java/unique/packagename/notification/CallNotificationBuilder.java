/*
 * Builds, posts and cancels the ongoing notification for an active call. build combines a title
 * taken from the call's remote URI, a fixed in-progress text, a large icon and an intent that
 * reopens the call screen. The large icon is the matching contact's photo, or a default image when
 * there is none, and the intent carries an extra marking the launch as coming from the
 * notification. show and hide use the same fixed id, so a later show replaces the earlier
 * notification instead of adding another.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;

public class CallNotificationBuilder {
		
	private String getContentTitle(Context context, ISipCall call) {
		String displayName = call.getUri().getDisplayName();
		if (TextUtils.isEmpty(displayName)) {
			// With no display name, only a user part starting with this prefix gets the voicemail
			// title. Any other user gets the contact name for the user part, or the user part.
			if (call.getUri().getUser().startsWith("950msg")) {
				// A user part with this prefix and no display name gets the voicemail title.
				displayName = context.getString(R.string.voicemail_notification_title);
			} else {
				displayName = VippieApplication.getDisplayName(call.getUri().getUser());
			}
		} else {
			displayName = VippieApplication.getDisplayName(displayName);
		}
		return displayName;
	}
	
	private String getContentText(Context context) {
		// The app name string fills the format argument of the in-progress message.
		return context.getString(R.string.call_in_progress_notification, context.getString(R.string.app_name));
	}
	
	private PendingIntent getContentIntent(Context context) {
		Intent intent = new Intent(context, CallActivity.getClassInstance());
		// This boolean extra marks the call screen launch as coming from the notification.
		intent.putExtra("calling.launch.from.notification", true);
		// With request code 0 and FLAG_UPDATE_CURRENT, every build reuses one pending intent and
		// refreshes its extras.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
	}
	
	public void show(Context context, ISipCall call) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same id 14 is passed to cancel in hide, which removes exactly this notification.
		manager.notify(14, build(context, call));
	}
	
	public void hide(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(14);
	}
	
	public Notification build(Context context, ISipCall call) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(getContentTitle(context, call));
		builder.setContentText(getContentText(context));
		builder.setSmallIcon(R.drawable.ic_call_in_progress);
		builder.setTicker(context.getText(R.string.ongoing_call_ticked));
		builder.setLargeIcon(getLargeIcon(context, call));
				
		// An ongoing notification cannot be swiped away by the user while the call lasts.
		builder.setOngoing(true);
		
		builder.setContentIntent(getContentIntent(context));
		
		return builder.build();
	}
	
	protected Bitmap getLargeIcon(Context context, ISipCall call) {
		Bitmap contactPic = null;
		// The contact is looked up by the URI's user part, and the bundled unknown-caller image is
		// decoded when no contact or no photo is found.
		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(call.getUri().getUser(), false);
		if (contact != null) {
			contactPic = VippieApplication.getContactsRepository().getContactPhoto(contact, null);
		}
		
		if (contactPic == null) {
			contactPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.calling_unknown_image);
		}
		
		return contactPic;
	}
	
	protected String getDisplayName(EventData event) {
		String displayName = null;

		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(event.getNumber(), false);

		if (contact != null) {
			displayName = contact.getDisplayName();
		} else {
			// With no matching contact, the raw number is used as the name.
			displayName = event.getNumber();
		}

		return displayName;
	}
}
