/*
 * Keeps a cache of other users' presence status and text, fed by presence broadcasts, and answers
 * presence subscription requests according to stored permissions. Incoming presence updates the
 * cached entry for its URI and notifies registered listeners only when the status or text actually
 * changed. Subscribing, unsubscribing, the full contact resubscription triggered by contact
 * changes, and subscription responses all run as tasks on one lazily created single-thread
 * executor, so they reach the SIP service in submission order. close stops that executor,
 * unregisters the receiver and empties both the cache and the subscription data.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;

public class SipPresenceManager implements ISipManager.SipManagerListener,
		ISipPresenceManager {
	public static final boolean PRESENCE_SUPPORTED = false;
	public static final PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();

	private Context mContext;
	private final CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener>();
	/**
	 * Cache keyed by URI; every read and write happens inside a block synchronized on this map,
	 * and updatePresence mutates entries in place.
	 */
	private final HashMap<SipUri, PresenceInfo> mPresences = new HashMap<SipUri, PresenceInfo>();
	/**
	 * Created on first use under the lock on this and set back to null by close, so a later
	 * submission creates a fresh one.
	 */
	private ExecutorService mExecutor;
	private final SipPresenceSubscriptions mPresenceSubscriptions;

	private static String getDefaultHost() {
		return VippieApplication.getSettings().getSipServer();
	}

	public SipPresenceManager(Context context) {
		mContext = context;
		mPresenceSubscriptions = new SipPresenceSubscriptions(context);
		// Registering here makes onContacsChanged queue a resubscription for every contact.
		VippieApplication.getContactsRepository().registerListener(this);
	}

	// ------------------------------------------------------------------------------------------------
	// Receiver
	// ------------------------------------------------------------------------------------------------
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ccphone.pbx.SIP_PRESENCE".equals(action)) {
				handlePresenceReceived(intent);
			} else if ("com.ccphone.pbx.SIP_PRESENCE_SUBSCRIPTION_REQUEST"
					.equals(action)) {
				handlePresenceSubscriptionRequestReceived(intent);
			}
		}

	};

	@Override
	public void addPresenceListener(ISipPresenceManager.ISipPresenceListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removePresenceListener(ISipPresenceManager.ISipPresenceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void publishMyPresence() {
	}

	@Override
	public void publishMyPresence(boolean isOnline, boolean isStatusText) {
	}
	
	/**
	 * Passes a status code and text to the SIP service's publish call; any exception is logged
	 * instead of reaching the executor.
	 */
	private static class PublishMyPresenceTask implements Runnable {
		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(final int status, final String text) {
			mPresenceStatus = status;
			mPresenceText = text;
		}

		@Override
		public void run() {
			try {

				SipManager.getService().publishMyPresence(mPresenceStatus,
						mPresenceText);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	private void createExecutorIfNeeded() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri uri, long timeout) {
		synchronized (mPresences) {
			PresenceInfo presence = requestPresenceInfo(uri);
			Log.d(String.format("PRESENCE: %s info: %s", uri, presence));
			return presence;
		}
	}

	/**
	 * Accepts only the codes 2, 3, 4 and 5; any other value throws IllegalArgumentException.
	 */
	private static void validatePresenceStatus(int presenceStatus) {
		switch (presenceStatus) {
		case 2:
		case 3:
		case 4:
		case 5:
			return; 
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		// Shutdown holds the same lock as task submission, so no task is submitted while the
		// executor is being shut down; shutdownNow interrupts a running task and drops queued
		// ones.
		synchronized (this) {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
		// Unregistering a receiver that is not registered throws, so the failure is only logged
		// and close still clears the cached data.
		try {
			mContext.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w("Unregistering presence receiver");
		}

		clearCachedData();
	}

	@Override
	public void refreshAllPresences() {

	}

	@Override
    public void registerPresenceChangedReceiver(Context context, SipUri contactSipUri,
            long seqNum, BroadcastReceiver broadcastReceiver) {
    	return;
    }

    @Override
    public void unRegisterPresenceChangedReceiver(Context context, SipUri contactSipUri,
            BroadcastReceiver broadcastReceiver) {
    	return;
    }
    
    @Override
	public void sendSettingsPrivacy(Privacy privacy) {
	}

	@Override
	public void getSettingsPrivacy() {
	}

	@Override
	public void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener p_listener) {
	}

	/**
	 * Callers must hold the mPresences lock, since the map is a plain HashMap.
	 */
	private void putToPresences(final SipUri uri, PresenceInfo presenceInfo) {
		mPresences.put(uri, presenceInfo);
	}

	@Override
	public void onClose(ISipManager service) {
	}

	@Override
	public void onOpen(ISipManager service) {
		Log.d("SipPresenceManager SipManager onOpen");
	}

	@Override
	public void onReady(ISipManager service) {

	}

	@Override
	public void onContacsChanged() {
		subscribeForAllUsersPresence();
	}

	@Override
	public void onAccounts(ISipManager service) {

	}

	@Override
	public void onRegistrationStarted(ISipManager service) {
	}

	@Override
	public void onRegistrationResult(ISipManager service, int status,
			int accountId, String text) {
	}

	private void clearCachedData() {
		synchronized (mPresences) {
			mPresences.clear();
		}
		mPresenceSubscriptions.clear();
	}

	/**
	 * Republishes own presence and then queues a resubscription for all contacts; any exception is
	 * logged so the caller carries on.
	 */
	private void updatePresence() {
		try {

			publishMyPresence();
			subscribeForAllUsersPresence();

		} catch (Exception e) {
			Log.w(e);
		}
	}

	private void subscribeForAllUsersPresence() {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(null, true));
		}
	}

	private void subscribeForUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, true));
		}
	}

	/**
	 * A null URI means every contact with an enabled subscription; a non-null URI is subscribed or
	 * unsubscribed according to the flag.
	 */
	private class SubscribeForUserPresenceTask implements Runnable {

		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			if (mUri != null) {
				subscribe(mUri);
			} else {
				subscribeForAllContactPresences();
			}
		}

		private void subscribeForAllContactPresences() {
			Contact[] contacts = VippieApplication.getContactsRepository()
					.fetch();
			// Only the first buddy phone of each contact is considered, and only when
			// subscriptions are enabled for that phone; other contacts are skipped.
			for (Contact contact : contacts) {
				Phone phone = contact.getFirstBuddyPhone();
				if (phone != null
						&& mPresenceSubscriptions
								.isPresenceSubscriptionEnabled(phone)) {
					subscribe(phone);
				}
			}
		}

		private void subscribe(SipUri uri) {
			Log.v(String
					.format("SipPresenceManager - subscribing for presence, uri: %s",
							uri));
			try {
				SipManager.getService().subscribeForPresence(uri, mSubscribe);
				// After an unsubscribe the cached entry is dropped and listeners are told the URI
				// now has status 3 with empty text, the same status handlePresenceReceived assumes
				// when a broadcast carries none.
				if (!mSubscribe) {
					synchronized (mPresences) {
						mPresences.remove(uri);
						notifyPresenceChange(uri, 3, "");
					}
				}
			} catch (Exception e) {
				Log.w(e);
				Log.w("Error while subscribing for presence: " + e);
			}
		}
	}

	private void unsubscribeFromUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, false));
		}
	}

	private void sendPresenceSubscribeRequestResponse(String uri,
			boolean allow) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SendPresenceSubscribeRequestResponse(uri,
					allow));
		}
	}

	/**
	 * Sends the allow or deny answer to a subscription request; the URI is wrapped in angle
	 * brackets first, and the returned status is only logged.
	 */
	private static class SendPresenceSubscribeRequestResponse implements
			Runnable {

		private String mUri;
		private boolean mAllowed;

		public SendPresenceSubscribeRequestResponse(String uri, boolean allow) {
			mUri = uri;
			mAllowed = allow;
		}

		@Override
		public void run() {
			try {

				Log.v(String
						.format("SipPresenceManager sending presence subscription response: %s allow: %b",
								mUri, mAllowed));
				final int status = SipManager.getService()
						.sendPresenceSubscribeRequestResponse(
								String.format("<%s>", mUri), mAllowed);
				Log.v(String.format(
						"SipPresenceManager response send status: %d", status));
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	private void handlePresenceReceived(Intent intent) {

		String uriStr = intent.getStringExtra("EXTRA_URI");
		int presence = intent.getIntExtra("EXTRA_STATUS", 3);
		String statusText = intent.getStringExtra("EXTRA_STATUS_INFO");
		final SipUri uri = SipUri.parse(uriStr);
		Log.i(String.format(
				"SipPresenceManager - presence received uri: %s presence: %d status: %s",uri.getUriString(),presence,statusText));
		// Listeners hear only real changes: if the cache holds status 2 with text "Away", a
		// broadcast of 2 and "Away" stays silent, while 4 and "Away" updates the entry and
		// notifies.
		boolean changed = updatePresence(uri, presence, statusText);

		if (changed) {
			notifyPresenceChange(uri, presence, statusText);
		}
	}

	private void handlePresenceSubscriptionRequestReceived(Intent intent) {

		final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
		int permission = mPresenceSubscriptions
				.getPresenceSubscribeRequestPermission(uri);

		// No response is sent when the permission cannot be turned into an answer; when the answer
		// allows, own presence is published after the response is queued.
		if (SipPresenceSubscriptions.canBeSentAsResponse(permission)) {
			final boolean allow = SipPresenceSubscriptions
					.getPermissionResponseValue(permission);
			sendPresenceSubscribeRequestResponse(uri.getFullUriString(), allow);
			if (allow) {
				publishMyPresence();
			}
		}
	}

	private boolean updatePresence(SipUri uri, int newStatus, String newText) {
		synchronized (mPresences) {
			PresenceInfo presenceInfo = requestPresenceInfo(uri);
			// TextUtils.equals treats two null texts as equal, so a repeated null text is not a
			// change.
			boolean changed = presenceInfo.getPresenceStatus() != newStatus
					|| !android.text.TextUtils.equals(presenceInfo.getPresenceText(), newText);
			presenceInfo.setPresenceStatus(newStatus);
			presenceInfo.setPresenceText(newText);
			return changed;
		}
	}

	private void notifyPresenceChange(SipUri uri, int newStatus, String newText) {
		for (ISipPresenceManager.ISipPresenceListener listener : mListeners) {
			listener.onPresenceChanged(uri, newStatus, newText);
		}
	}

	private void notifyPresenceSubscriptionRequestPermissionChange(SipUri uri,
			int permission) {
		for (ISipPresenceManager.ISipPresenceListener listener : mListeners) {
			listener.onPresenceSubscriptionRequestPermissionChanged(uri,
					permission);
		}
	}

	/**
	 * Must be called with the mPresences lock held; on a miss it stores the new entry under a new
	 * SipUri built from uri rather than under uri itself.
	 */
	private PresenceInfo requestPresenceInfo(SipUri uri) {
		PresenceInfo presenceInfo = mPresences.get(uri);
		if (presenceInfo == null) {
			SipUri key = new SipUri(uri);
			presenceInfo = new PresenceInfo();
			putToPresences(key, presenceInfo);
		}
		return presenceInfo;
	}

}
