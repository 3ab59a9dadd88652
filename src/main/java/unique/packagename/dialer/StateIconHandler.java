/*
 * Keeps an ImageView showing the own presence icon while SIP is registered, and the icon for -1
 * otherwise. Each listener callback posts the same refresh to the main looper, so the view is
 * changed only on the UI thread whichever thread calls it. registerSipListener also paints at
 * once. unregisterSipListener drops pending refreshes as well as the listener.
 */
package unique.packagename.dialer;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileProvider;

/**
 * Keeps an icon showing the user's state: the own presence while registered, offline otherwise.
 * It follows the SIP manager between registerSipListener and unregisterSipListener.
 */
public class StateIconHandler {

	private final ImageView mIcon;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * A single shared Runnable, so the removeCallbacks call in unregisterSipListener cancels every
	 * refresh still queued.
	 */
	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			updateRegistrationStatus();
		}
	};

	private final ISipManager.SipManagerListener mSipListener = new ISipManager.SipManagerListener() {
		@Override
		public void onReady(ISipManager sipManager) {
			mHandler.post(mUpdate);
		}

		@Override
		public void onOpen(ISipManager sipManager) {
			mHandler.post(mUpdate);
		}

		@Override
		public void onClose(ISipManager sipManager) {
			mHandler.post(mUpdate);
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			mHandler.post(mUpdate);
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int code, int lastCode, String info) {
			mHandler.post(mUpdate);
		}

		// A change of accounts leaves the icon as it is.
		@Override
		public void onAccounts(ISipManager sipManager) {
		}
	};

	public StateIconHandler(ImageView icon) {
		mIcon = icon;
	}

	public void registerSipListener() {
		VippieApplication.getSipManager().registerListener(mSipListener);
		// Painted now, because no callback may arrive until the registration state next changes.
		updateRegistrationStatus();
	}

	public void unregisterSipListener() {
		VippieApplication.getSipManager().unregisterListener(mSipListener);
		mHandler.removeCallbacks(mUpdate);
	}

	public void updateRegistrationStatus() {
		// -1 stands for "not registered" and goes straight to getPresenceIcon.
		int presence = VippieApplication.getSipManager().isRegistered()
				? UserProfileProvider.getMyProfile().getPresenceStatus() : -1;
		mIcon.setImageResource(UserProfileProvider.getPresenceIcon(presence));
	}
}
