/*
 * Keeps a cache of contacts' presence, fed by presence-list NOTIFY broadcasts, and publishes the
 * user's own presence. A broadcast receiver registered in onOpen hands each notify body to a
 * single-thread scheduled executor. The executor parses the body and, for partial-state notifies,
 * queues the entries in mPresencesForFlush. A delayed StorePresenceTask then persists them, tells
 * listeners and merges them into mCachedPresences, which getPresenceInfo reads. Registration
 * results queue subscribe and unsubscribe tasks on the same executor; open must run first because
 * it creates the executor, and close undoes the subscription, executor, listeners and receiver.
 */
package unique.packagename.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.VersionManager;

public class RlmiPresenceManager implements ISipManager.SipManagerListener,
		ISipPresenceManager {

	private static final int STORE_PRESENCES_DELAY = 4000;
	public static final int MSG_RESUBSCRIBE = 0;
	public static final int MSG_INIT_BACKGROUND_SUBSCRIBER = 2;
	public static final int SUBSCRIBE_DELAY = 5 * 1000;
	public static final int RESUBSCRIBE_DELAY = 5 * 1000;
	public static final int INIT_BACKGROUND_SUBSCRIBER_DELAY = 5 * 1000;

	public static final String TAG = "Rlmi";

	// Presence status 3 stands for offline
	public static final PresenceInfo NULL_PRESENCE_INFO = new RlmiSinglePresenceInfo(
			3, 0L);

	/**
	 * Only read and written through getStorage and setStorage; storePresence and
	 * initPresenceStorage use sPresenceStorage instead.
	 */
	private static IRlmiPresenceStorage sStorage;

	/**
	 * Static, so shared by all instances; the constructor creates an RlmiPhonebookPresenceStorage
	 * only if setStorageInstance has not already supplied one.
	 */
	private static IRlmiPresenceStorage sPresenceStorage;
	private Context mContext;

	private ScheduledExecutorService mExecutor;

	/**
	 * Copy-on-write so listeners can be added or removed on other threads while the executor
	 * thread iterates to notify them.
	 */
	private CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();
	private boolean mIsInited;

	/**
	 * Pending delayed flush, replaced on every partial update so that a burst of notifies is
	 * written once.
	 */
	private ScheduledFuture<?> mScheduledStorePresenceFuture;

	private RlmiPresenceInfo mLastFullRlmiPresenceInfo;

	private int mVersionCounter;

	/**
	 * Entries received since the last flush, keyed by user name; wherever both maps are locked
	 * together, this one is locked first and mCachedPresences second.
	 */
	private final HashMap<String, PresenceInfo> mPresencesForFlush = new HashMap<String, PresenceInfo>();
	/**
	 * Last known presence per user name; emptied by setAllPresencesToOffline.
	 */
	private final HashMap<String, PresenceInfo> mCachedPresences = new HashMap<String, PresenceInfo>();
	/**
	 * Set only after the service call succeeds, so a failed subscribe leaves it false and a later
	 * request can try again.
	 */
	private boolean mIsSubscribed = false;
	/**
	 * Makes the first non-offline self entry trigger a single publish; reset on each registration
	 * status change.
	 */
	private boolean mIsPublished = false;
	PresenceInfo mMyCurrentPresence;
	private ApplicationBackgroundSubscribeHandler mApplicationBackgroundSubscribeHandler;

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs this manager.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_RESUBSCRIBE: {
				doRefreshSubscription();
				break;
			}
			}
		}
	};

	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the notify action is handled, although onOpen also registers the receiver for
			// the plain presence action.
			if ("com.ccphone.pbx.SIP_PRESENCE_NOTIFY".equals(intent
					.getAction())) {
				handleReceivedNotify(intent);
			}
		}
	};

	/**
	 * Storage is set up here but the executor is not; open must run before any task can be
	 * submitted.
	 */
	public RlmiPresenceManager(Context context) {
		mContext = context;
		initPresenceStorage();
		mApplicationBackgroundSubscribeHandler = new ApplicationBackgroundSubscribeHandler(
				context, this);
	}

	/**
	 * Replaces the storage used by storePresence; calling it before construction keeps the
	 * phonebook storage from being created.
	 */
	public static void setStorageInstance(
			IRlmiPresenceStorage presencePersistInterface) {
		RlmiPresenceManager.sPresenceStorage = presencePersistInterface;
	}

	public static IRlmiPresenceStorage getStorage() {
		return RlmiPresenceManager.sStorage;
	}

	public static void setStorage(IRlmiPresenceStorage store) {
		RlmiPresenceManager.sStorage = store;
	}

	@Override
	public void onContacsChanged() {

	}

	@Override
	public void addPresenceListener(ISipPresenceListener presenceListener) {
		if (presenceListener != null)
			mListeners.add(presenceListener);

	}

	@Override
	public void removePresenceListener(ISipPresenceListener presenceListener) {
		mListeners.remove(presenceListener);
	}

	@Override
	public void refreshAllPresences() {

	}

	/**
	 * Looks up by the URI's user part only, so the same user name on another host maps to the same
	 * cached entry.
	 */
	@Override
	public PresenceInfo getPresenceInfo(SipUri uri,
			long userDataRegistrationIdToExclude) {
		PresenceInfo info;
		if (uri == null) {
			info = getNullPresenceInfo();
		} else {
			synchronized (mCachedPresences) {
				info = mCachedPresences.get(uri.getUser());
			}
			if (info == null) {
				info = getNullPresenceInfo();
			}
		}
		return info;
	}

	@Override
	public void registerPresenceChangedReceiver(Context context, SipUri uri,
			long registrationId, BroadcastReceiver receiver) {
	}

	@Override
	public void unRegisterPresenceChangedReceiver(Context context,
			SipUri uri, BroadcastReceiver receiver) {
	}

	/**
	 * Runs on the executor thread from HandleNotifyTask. The pending flush is cancelled and
	 * rescheduled 4000 ms ahead, so notifies at 0 s and 3 s are flushed together at 7 s. The
	 * executor has one thread, so the store task cannot be running now, and cancel(false) on a
	 * pending task succeeds.
	 */
	private void updatePresenceInfo(Map<String, PresenceInfo> infoMap) {
		synchronized (mPresencesForFlush) {
			mPresencesForFlush.putAll(infoMap);
		}
		if (mScheduledStorePresenceFuture == null
				|| mScheduledStorePresenceFuture.isDone()
				|| mScheduledStorePresenceFuture.cancel(false)) {
			mScheduledStorePresenceFuture = mExecutor.schedule(
					new StorePresenceTask(), STORE_PRESENCES_DELAY,
					TimeUnit.MILLISECONDS);

		}
		// The user's own entry is handled at once instead of waiting for the delayed flush.
		String myUserName = VippieApplication.getSettings().getUserName();
		if (infoMap.get(myUserName) != null) {
			handleMyPresence(infoMap.get(myUserName));
		}

	}

	/**
	 * On status 3 the status stored in the profile is published again rather than taken over.
	 * Otherwise the received status, text and avatar timestamp overwrite the profile and are
	 * published only if nothing was published since the last registration change.
	 */
	private void handleMyPresence(PresenceInfo presenceInfo) {
		if (presenceInfo.getPresenceStatus() == 3) {
			publishMyPresence();
			mIsPublished = true;
		} else {
			mMyCurrentPresence = presenceInfo;
			IUserProfile userProfile = UserProfileProvider.getMyProfile();
			IUserProfileEditor editor = userProfile.edit();
			editor.setPresenceStatus(presenceInfo.getPresenceStatus());
			editor.setPresenceText(presenceInfo.getPresenceText());
			editor.setAvatarTimestamp(presenceInfo.getAvatarLastChange());
			editor.commit();

			notifyMyPresenceChanged(presenceInfo);
			if (!mIsPublished) {
				publishMyPresence();
				mIsPublished = true;
			}

		}

	}

	private void notifyMyPresenceChanged(PresenceInfo presenceInfo) {
	}

	@Override
	public void setSettingsPrivacyListener(
			WebPresenceManager.SettingsPrivacyListener listener) {

	}

	@Override
	public void getSettingsPrivacy() {

	}

	@Override
	public void sendSettingsPrivacy(Privacy privacy) {

	}

	private void notifyPresence(HashMap<String, PresenceInfo> presenceMap) {
		for (PresenceInfo info : presenceMap.values()) {
			notifyPresenceChange(info.getUri(), info.getPresenceStatus(),
					info.getPresenceText());
		}
	}

	private void notifyPresenceChange(SipUri uri, int status,
			String extendedStatus) {
		for (ISipPresenceListener listener : mListeners) {
			listener.onPresenceChanged(uri, status, extendedStatus);
		}
	}

	private void notifyPresenceChanged() {
		for (ISipPresenceListener listener : mListeners) {
			listener.onAllPresencesChanged();
		}
	}

	private void notifyAlcChange(SipUri uri, long timestamp) {
	}

	/**
	 * Synchronized on this, like submit and closeExecutor, so the executor reference cannot be
	 * swapped while a task is being submitted.
	 */
	private synchronized void createExecutorIfNeeded() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadScheduledExecutor();
		}
	}

	/**
	 * Requires open to have run and close not to have, since mExecutor is null otherwise.
	 */
	private synchronized void submit(Runnable command) {
		mExecutor.submit(command);
	}

	private synchronized void closeExecutor() {
		if (mExecutor != null) {
			mExecutor.shutdown();
			mExecutor = null;
		}
	}

	@Override
	public void publishMyPresence() {
		publishMyPresence(-1);
	}

	@Override
	public void publishMyPresence(boolean online, boolean goingOffline) {
		publishMyPresence(-1);
	}

	// -1 publishes the status stored in the user profile
	private void publishMyPresence(int offline) {
		// Builds the extension as alc and text elements, with the avatar timestamp formatted by
		// VersionManager.SDF and the text XML-escaped.
		IUserProfile userProfile = UserProfileProvider.getMyProfile();
		String statusExt = String.format(
				"<alc>%s</alc><text>%s</text>",
				VersionManager.SDF.format(userProfile.getAvatarTimestamp()),
				StringUtils.escapeXml(userProfile.getPresenceText()));
		// -1 reads the status from the profile now, so later profile edits do not change an
		// already queued publish; other values, such as 3 from release, are published as given.
		if (offline == -1) {
			submit(new PublishMyPresenceTask(userProfile.getPresenceStatus(),
					statusExt));

		} else {
			submit(new PublishMyPresenceTask(offline, statusExt));
		}
	}

	/**
	 * Runs on the executor thread; any failure from the SIP service is logged and swallowed, and
	 * the publish is not retried.
	 */
	private static void publishMyPresenceBlocking(int presenceStatus,
			String status) {
		try {
			SipManager.getService().publishMyPresence(presenceStatus, status);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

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

	private void setSubscribed(boolean isSubscribed) {
		mIsSubscribed = isSubscribed;
	}

	private boolean isSubscribed() {
		return mIsSubscribed;
	}

	/**
	 * Drops queued entries when an equal PresenceInfo is already cached under any key, then
	 * persists, notifies and caches the rest. Holding mPresencesForFlush throughout keeps
	 * updatePresenceInfo from adding entries between notifying and clearing.
	 */
	private class StorePresenceTask implements Runnable {

		@Override
		public void run() {
			synchronized (mPresencesForFlush) {
				Iterator<Entry<String, PresenceInfo>> iterator = mPresencesForFlush
						.entrySet().iterator();
				synchronized (mCachedPresences) {
					while (iterator.hasNext()) {
						Entry<String, PresenceInfo> entry = iterator.next();
						if (mCachedPresences.containsValue(entry.getValue())) {
							iterator.remove();
						}
					}
				}
				storePresence(mPresencesForFlush);
				notifyPresence(mPresencesForFlush);
				synchronized (mCachedPresences) {
					mCachedPresences.putAll(mPresencesForFlush);
				}
				mPresencesForFlush.clear();
			}
		}
	}

	@Override
	public void open() {
		init();
	}

	@Override
	public void close() {
		release();
	}

	/**
	 * Any exception from registering the receiver is logged, and the manager keeps running without
	 * receiving notifies.
	 */
	@Override
	public void onOpen(ISipManager sipService) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ccphone.pbx.SIP_PRESENCE");
		filter.addAction("com.ccphone.pbx.SIP_PRESENCE_NOTIFY");
		try {
			Utils.registerAppReceiver(mContext, mPresenceReceiver, new IntentFilter(
					filter));
		} catch (Exception e) {
			Log.w(TAG,
					"Error registering presenceReceiver for presences- already registered?"
							+ e);
		}
	}

	@Override
	public void onReady(ISipManager sipService) {

	}

	@Override
	public void onAccounts(ISipManager sipService) {

	}

	private synchronized void initPresenceStorage() {
		if (sPresenceStorage == null) {
			sPresenceStorage = new RlmiPhonebookPresenceStorage(mContext);
		}
	}

	private synchronized void releasePresenceStorage() {
		if (sPresenceStorage != null) {
			sPresenceStorage.release();
			sPresenceStorage = null;
		}
	}

	private synchronized void storePresence(
			Map<String, PresenceInfo> presenceInfo) {
		if (sPresenceStorage != null) {
			sPresenceStorage.storePresenceInfo(presenceInfo);
		}
	}

	@Override
	public void onClose(ISipManager sipService) {

	}

	/**
	 * Called by open; clearing the subscribed flag lets the next successful registration result
	 * subscribe again.
	 */
	private synchronized void init() {
		createExecutorIfNeeded();
		mIsInited = true;
		setSubscribed(false);
	}

	/**
	 * Does nothing unless open ran. The unsubscribe runs synchronously on the caller's thread,
	 * while the offline publish is queued. shutdown still runs already queued tasks, so that
	 * publish goes out before the executor stops.
	 */
	private synchronized void release() {
		if (mIsInited) {
			mIsInited = false;
			mVersionCounter = 0;
			if (mIsSubscribed) {
				unsubscribeFromResourceListBlocking();
				publishMyPresence(3);
			}
			closeExecutor();
			mListeners.clear();
			try {
				mContext.unregisterReceiver(mPresenceReceiver);
			} catch (Exception e) {
				Log.w(TAG, "Unregistering presence receiver");
			}
			mApplicationBackgroundSubscribeHandler.release();
		}
	}

	@Override
	public void onRegistrationStarted(ISipManager sipService) {
	}

	/**
	 * Acts only when status differs from lastSharedPreferenceStatus, and the branch is chosen on
	 * lastSharedPreferenceStatus. With 200 and the app in the foreground, a subscription is
	 * queued. Any other value empties the cache and tells listeners that all presences changed.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipService,
			int lastSharedPreferenceStatus, int status, String reason) {
		if (status != lastSharedPreferenceStatus) {
			setSubscribed(false);
			mIsPublished = false;
			switch (lastSharedPreferenceStatus) {
			case 200:
				if (VippieApplication.isApplicationInForeground()
						&& !isSubscribed()) {
					subscribeToResourceList();
				}

				break;
			default:
				setAllPresencesToOffline();
			}
		}
	}

	private void setAllPresencesToOffline() {
		synchronized (mCachedPresences) {
			mCachedPresences.clear();
		}
		notifyPresenceChanged();
	}

	/**
	 * Queued only when the background handler allows subscribing.
	 */
	void subscribeToResourceList() {
		if (mApplicationBackgroundSubscribeHandler.isSubscribeAllowed()) {
			submit(new SubscribeForPresenceTask(true));
		}
	}

	/**
	 * The single-thread executor runs the unsubscribe before the subscribe; if the unsubscribe
	 * succeeds, the subscribe finds the flag cleared and does not skip.
	 */
	private void refreshSubscription(String sipServer) {
		submit(new SubscribeForPresenceTask(false));
		submit(new SubscribeForPresenceTask(true));
	}

	void unsubscribeFromResourceList() {
		submit(new SubscribeForPresenceTask(false));
	}
	/**
	 * Runs on the calling thread, so release finishes the unsubscribe before shutting the executor
	 * down.
	 */
	private void unsubscribeFromResourceListBlocking() {
		new SubscribeForPresenceTask(false).run();
	}

	/**
	 * Both directions build sip:user@server from the current settings and call the service only
	 * when the flag differs from the wanted state; a repeated request is logged and skipped.
	 */
	private class SubscribeForPresenceTask implements Runnable {
		private boolean mSubscribe;

		public SubscribeForPresenceTask(boolean subscribe) {
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			Settings settings = VippieApplication.getSettings();
			if (mSubscribe) {
				String uri = String.format("sip:%s@%s",
						settings.getUserName(),
						settings.getSipServer());
				if (mSubscribe != isSubscribed()) {
					mVersionCounter = 0;
					try {
						SipManager.getService().rlmiSubscribeToList(uri);
						setSubscribed(mSubscribe);
					} catch (Exception e) {
						Log.w(TAG, "Error while subscribing for presence list",
								e);
					}
				} else {
					Log.w(TAG,
							"RlmiPresenceManager subscribe skipped - already subscribed");
				}
			} else {
				String uri = String.format("sip:%s@%s",
						settings.getUserName(),
						settings.getSipServer());
				if (mSubscribe != isSubscribed()) {
					try {
						SipManager.getService().rlmiUnsubscribeFromList(uri);
						setSubscribed(mSubscribe);
					} catch (Exception e) {
						Log.w(TAG,
								"Error while unsubscribing from presence list",
								e);
					}
				} else {
					Log.w(TAG,
							"RlmiPresenceManager unsubscribe skipped - already unsubscribed");
				}
			}
		}
	}

	/**
	 * Notifies without EXTRA_CONTENT are dropped; parsing runs on the executor, off the receiver's
	 * thread.
	 */
	private void handleReceivedNotify(Intent intent) {
		String xml = intent.getStringExtra("EXTRA_CONTENT");
		if (xml != null) {
			submit(new HandleNotifyTask(xml));
		}
	}

	private class HandleNotifyTask implements Runnable {
		private String mNotify;

		public HandleNotifyTask(String notify) {
			mNotify = notify;
		}

		/**
		 * Parse failures that surface as IOException are logged, and that notify is discarded.
		 */
		@Override
		public void run() {
			try {
				RlmiNotify rlmiNotify = RlmiNotify.parse(mNotify);
				RlmiPresenceInfo info = RlmiPresenceInfo.parse(rlmiNotify);
				int version = info.getVersion();
				if (info.isFullState()) {
					handleFullStateNotify(info, version);
				} else {
					handlePartialStateNotify(info, version);
				}
			} catch (IOException e) {
				Log.e(TAG, "RlmiPresenceManager Unable to handle Notify", e);
			}
		}

		// Full state notifications are ignored
		private void handleFullStateNotify(RlmiPresenceInfo info, int version) {
		}

		private void handleRemotelyDeletedContacts(RlmiPresenceInfo info) {
			Map<String, PresenceInfo> deletedPresencesMap = findDeletedContacts(
					info, mLastFullRlmiPresenceInfo);
			int deletedContacts = deletedPresencesMap.size();
			if (deletedContacts > 0) {
				Log.w(TAG,
						"RlmiPresenceManager Detected remotely deleted contacts: "
								+ deletedContacts);
				Set<String> keySet = deletedPresencesMap.keySet();
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					iterator.next();
				}
			}
		}

		/**
		 * Returns the old entries whose keys are missing from the new map; for example, old keys a
		 * and b with new key a gives just b.
		 */
		private Map<String, PresenceInfo> findDeletedContacts(
				RlmiPresenceInfo newRlmiPresenceInfo,
				RlmiPresenceInfo oldRlmiPresenceInfo) {
			Map<String, PresenceInfo> result = new HashMap<String, PresenceInfo>();
			Map<String, PresenceInfo> newPresenceInfoMap = newRlmiPresenceInfo
					.getPresenceInfoMap();
			Map<String, PresenceInfo> oldPresenceMap = oldRlmiPresenceInfo
					.getPresenceInfoMap();
			Set<String> oldPresenceKeySet = oldPresenceMap.keySet();
			Iterator<String> oldPresenceKeyIterator = oldPresenceKeySet
					.iterator();
			while (oldPresenceKeyIterator.hasNext()) {
				String oldKey = oldPresenceKeyIterator.next();
				if (!newPresenceInfoMap.containsKey(oldKey)) {
					result.put(oldKey, oldRlmiPresenceInfo.getPresenceInfoMap()
							.get(oldKey));
				}
			}
			return result;
		}

		private void handlePartialStateNotify(RlmiPresenceInfo info, int version) {
			updatePresenceInfo(info.getPresenceInfoMap());
		}

	}

	private static class PublishMyPresenceTask implements Runnable {

		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
		}
	}

	private PresenceInfo getNullPresenceInfo() {
		return NULL_PRESENCE_INFO;
	}

	private void refreshSubscription() {
		mHandler.removeMessages(MSG_RESUBSCRIBE);
		Message msg = mHandler.obtainMessage(MSG_RESUBSCRIBE);
		mHandler.sendMessageDelayed(msg, RESUBSCRIBE_DELAY);
	}

	private void doRefreshSubscription() {
		refreshSubscription();
	}
}
