package unique.packagename.sip;

import android.content.Context;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.VippieApplication;

/**
 * Decides whose presence to subscribe to and how to answer a subscription request: a buddy among
 * the contacts may watch, a blocked one may not, and a stranger is left unanswered.
 */
public class SipPresenceSubscriptions {

	public static final int PERMISSION_UNKNOWN = 0;
	public static final int PERMISSION_ALLOWED = 1;
	public static final int PERMISSION_DENIED = 2;

	private final HashMap<String, Integer> mPermissions = new HashMap<String, Integer>();

	public SipPresenceSubscriptions(Context context) {
	}

	public synchronized void clear() {
		mPermissions.clear();
	}

	public boolean isPresenceSubscriptionEnabled(Phone phone) {
		return !phone.isExternal() && !phone.isBlocked();
	}

	/**
	 * Worked out once per user from the contacts, until clear.
	 */
	public synchronized int getPresenceSubscribeRequestPermission(SipUri uri) {
		Integer permission = mPermissions.get(uri.getUser());
		if (permission == null) {
			permission = PERMISSION_UNKNOWN;
			for (Contact contact : VippieApplication.getContactsRepository().fetch()) {
				Phone phone = contact.getFirstBuddyPhone();
				if (phone != null && uri.getUser().equals(phone.getLogin())) {
					permission = phone.isBlocked() ? PERMISSION_DENIED : PERMISSION_ALLOWED;
				}
			}
			mPermissions.put(uri.getUser(), permission);
		}
		return permission;
	}

	public static boolean canBeSentAsResponse(int permission) {
		return permission == PERMISSION_ALLOWED || permission == PERMISSION_DENIED;
	}

	public static boolean getPermissionResponseValue(int permission) {
		return permission == PERMISSION_ALLOWED;
	}
}
