/*
 * One SipManager, built on first getInstance, wraps SipService for the rest of the app. Open
 * registers the receivers and listeners, opens the sub-managers, starts the service and queues a
 * task on the service executor that stores the service in sService. Register, unregister,
 * networkChanged and createOrModifyAccount are queued the same way as ServiceRunnables, and
 * results come back only as broadcasts to mServiceReceiver. Close undoes open's registrations,
 * clears sService and broadcasts the deinit intent.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.AbstractSipMediaManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.util.Utils;

/**
 * The app's SIP manager. It starts SipService and reaches it through the service executor; the
 * service's broadcasts come back as the manager's events: ready once the engine is inited, the
 * registration result, and the accounts set. Open also starts the messages, voicemail (MWI) and
 * presence parts; presence is the web one, which the screens rely on.
 */
public class SipManager extends AbstractSipManager {

	private static SipManager sInstance;
	/**
	 * Volatile because the executor's task and close write it while getService may read it from
	 * any thread.
	 */
	private static volatile SipService sService;

	private final Context mContext;
	private final SipMessagesManager mMessagesManager = new SipMessagesManager();
	private final SipMwiManager mMwiManager = new SipMwiManager();
	private final ISipPresenceManager mPresenceManager;
	private final MediaManager mMediaManager = new MediaManager();
	private final BroadcastReceiver mInfoReceiver = new SipMessagesManager.MessagesReceiver();
	/**
	 * Read and written only inside the synchronized open and close, so a second open cannot
	 * register the receivers twice.
	 */
	private boolean mOpened;
	private boolean mStartedFromPushNotification;

	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SipServiceCallbacks.INTENT_REGSTATE_CHANGED.equals(action)) {
				onRegistrationResult(intent.getIntExtra(SipServiceCallbacks.EXTRA_REGSTATE, 0),
						intent.getStringExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO));
			} else if (SipServiceCallbacks.INTENT_SIP_ACCOUNTS_MSG.equals(action)) {
				onAccounts();
			} else {
				// Every other action in open's filter, inited or already inited, lands here, so
				// both mean the engine is ready.
				onReady();
			}
		}
	};

	private SipManager(Context context) {
		mContext = context;
		mPresenceManager = new WebPresenceManager(context);
	}

	public static synchronized SipManager getInstance() {
		if (sInstance == null) {
			// Built from VippieApplication's context on the first call; later calls return the
			// same instance.
			sInstance = new SipManager(VippieApplication.getContext());
		}
		return sInstance;
	}

	/**
	 * The bound service; throws while the manager is not open or the service not yet bound.
	 */
	public static SipService getService() {
		SipService service = sService;
		// Null until open's queued task has run, and again after close.
		if (service == null) {
			throw new IllegalStateException("SipService not bound");
		}
		return service;
	}

	private static void execute(ServiceRunnable runnable) {
		ServiceExecutorProvider.getServiceExecutor().execute(runnable);
	}

	/**
	 * Opening an open manager only starts the service again, which answers that it is inited: the
	 * manager is ready again and the application registers (on coming to the foreground, say).
	 */
	@Override
	public synchronized void open(boolean startedFromPushNotification) {
		if (mOpened) {
			mContext.startService(new Intent(mContext, SipService.class));
			return;
		}
		mOpened = true;
		mStartedFromPushNotification = startedFromPushNotification;
		IntentFilter filter = new IntentFilter(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_SIP_ACCOUNTS_MSG);
		filter.addAction(SipServiceCallbacks.INTENT_SERVICE_INITED);
		filter.addAction(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
		mContext.registerReceiver(mServiceReceiver, filter);
		// SIP INFO broadcasts go to the messages manager's receiver, registered through
		// Utils.registerAppReceiver rather than on the context directly as above.
		Utils.registerAppReceiver(mContext, mInfoReceiver, new IntentFilter(SipServiceCallbacks.INTENT_SIP_INFO_MSG));
		registerListener(mMediaManager);
		registerListener(mPresenceManager);
		mMessagesManager.open(this);
		mMwiManager.open(mContext);
		mPresenceManager.open();
		onOpen();
		// sService is set only when the queued task runs, so getService can still throw just after
		// open returns.
		mContext.startService(new Intent(mContext, SipService.class));
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				sService = service;
			}
		});
	}

	/**
	 * Tells SipService to release the engine and stop.
	 */
	@Override
	public synchronized void close() {
		if (!mOpened) {
			return;
		}
		mOpened = false;
		mContext.unregisterReceiver(mServiceReceiver);
		mContext.unregisterReceiver(mInfoReceiver);
		mPresenceManager.close();
		mMwiManager.close(mContext);
		mMessagesManager.close();
		onClose();
		unregisterListener(mMediaManager);
		unregisterListener(mPresenceManager);
		// From here getService throws, before the service is even told to deinit.
		sService = null;
		mContext.sendBroadcast(SipService.createDeinitIntent(0));
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mStartedFromPushNotification;
	}

	@Override
	public void register() throws SipManagerException {
		super.register();
		// The superclass check runs first and may throw SipManagerException; the outcome arrives
		// later through the registration broadcast to onRegistrationResult.
		setRegistering(true);
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.register();
			}
		});
	}

	@Override
	public void unregister() throws SipManagerException {
		super.unregister();
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.unregister();
			}
		});
	}

	@Override
	public void networkChanged() throws SipManagerException {
		super.networkChanged();
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.networkChanged();
			}
		});
	}

	@Override
	public void createOrModifyAccount() {
		// Unlike register and the others, there is no superclass call here; the work is only
		// queued.
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.createOrModifyAccount();
			}
		});
	}

	@Override
	public ISipMediaManager getMediaManager() {
		return mMediaManager;
	}

	@Override
	public ISipMessagesManager getMassagesManager() {
		return mMessagesManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		// The shared AvatarManager singleton, not a member owned by this manager.
		return AvatarManager.getInstance();
	}

	private static class MediaManager extends AbstractSipMediaManager {
		/**
		 * Made on the first sent message and kept for later tones.
		 */
		private ToneGenerator mToneGenerator;

		@Override
		public void onAccounts(ISipManager manager) {
		}

		/**
		 * A short acknowledge tone on the notification stream.
		 */
		@Override
		public synchronized void playMessageSent() {
			try {
				if (mToneGenerator == null) {
					// Volume 80 on ToneGenerator's 0 to 100 scale.
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
				}
				// The tone lasts 150 ms. If creating the generator throws, the field stays null
				// and the next call tries again; either way the error is only logged.
				mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150);
			} catch (RuntimeException e) {
				Log.w("SipManager cannot play message sent tone: " + e);
			}
		}
	}
}
