/*
 * Intercepts dialer intents that carry a call action and a data URI, and defers placing the call
 * until the SIP manager reports that it is registered. handleCallInterceptFromIntentIfProvided
 * decodes the URI, stores it in mCallInterceptUri and posts a message to the handler. The handler
 * then either calls at once or attaches a listener and waits. A successful registration result
 * posts a second message that calls if still registered, then clears the URI and detaches the
 * listener. A failed result or a close clears them without calling. The static helpers copy a call
 * or SMS action, its data and the SMS body from a start intent into a target intent.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

/**
 * Helper class to handle combination of:
 * - interception of native intents
 * - obligatory registration to make the call
 * 
 * Registration is an async service, so to make the offered intent work, we
 * need to check if we're registered (which is signaled by one of the
 * listeners) or not (then we're waiting...). If registration process finished
 * and we're ready to make the call we can do it.
 * 
 * Current implementation assumes single call at time. There is no support for
 * enqueue calls.
 * 
 */

public class NativeActionInterceptHelper {
	/**
	 * The single pending intercepted call URI, where null means nothing is pending. Both handler
	 * cases read it and clean() resets it, so a second intercept before the first completes
	 * overwrites it.
	 */
	private String mCallInterceptUri;
	private Context mContext;

	private final static int MSG_MAKE_INTERCEPTED_CALL = 7;
	private final static int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;

	public final static String KEY_SMS_BODY="sms_body";

	/* Called by android (native dialer) to make services: */
	public final static String[] CALL_INTERCEPT_ACTIONS = new String[] {
			"android.intent.action.CALL_PRIVILEGED", "android.intent.action.CALL_DIAL",
			Intent.ACTION_CALL, Intent.ACTION_NEW_OUTGOING_CALL,
			Intent.ACTION_DIAL };
	
	/* Called by android to make services: */
	public final static String[] SMS_INTERCEPT_ACTIONS = new String[] {
		Intent.ACTION_SENDTO,
		Intent.ACTION_SEND
	};
	


	public NativeActionInterceptHelper(Context aContext) {
		mContext = aContext;
	}

	private void scheduleInterceptedCallMake() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
	}

	private void scheduleInterceptedCallMakeAfterRegistration() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
	}

	/**
	 * Drops the pending URI and detaches the listener, so later registration events can no longer
	 * trigger a call.
	 */
	private void clean() {
		mCallInterceptUri = null;
		unregisterSipManagerListener();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_MAKE_INTERCEPTED_CALL: {
				try {
					String callUri = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call registration: "
							+ callUri);

					if (callUri != null) {
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(callUri);
						} else {
							// The URI stays stored, and the call is retried through the
							// after-registration message once the listener sees a successful
							// result.
							waitUntilRegistered();
						}
					}
				} catch (Exception ex) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: "
							+ ex);
					// Any failure in the first attempt discards the pending call and detaches the
					// listener.
					clean();
				}
				break;
			}

			case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER: {
				try {
					String callUri = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call after registration: "
							+ callUri);

					if (callUri != null) {
						if (VippieApplication.getSipManager().isRegistered()) {
							makeInterceptedCall(callUri);
						}
					}
				} catch (Exception ex) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: "
							+ ex, ex);
				}
				// Runs on every path, including success, no registration and exceptions, so the
				// after-registration attempt is one-shot.
				clean();
				break;
			}

			}
		};
	};

	/**
	 * Attaches the listener first and then re-checks registration, which covers registration
	 * finishing between the handler's check and the attachment, when no result callback would
	 * follow. If both paths post the message, the second run finds the URI already null after
	 * clean() and does nothing.
	 */
	private void waitUntilRegistered() {
		Log.d("NativeActionInterceptHelper waiting until register");
		registerSipManagerListener();
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleInterceptedCallMakeAfterRegistration();
		}
	}

	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onReady(ISipManager aSipManager) {
		}

		@Override
		public void onOpen(ISipManager aSipManager) {
		}

		@Override
		public void onClose(ISipManager aSipManager) {
			Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
			clean();
		}

		@Override
		public void onRegistrationResult(ISipManager aSipManager,
				int reasonCode, int reasonCategory, String reasonText) {
			// Schedules the call only when reasonCode is 200 and reasonCategory is not 200. For
			// example, (200, 0) schedules it, while (403, 0) or (200, 200) cancel the pending
			// call.
			if (reasonCode == 200 && reasonCategory != 200) {
				scheduleInterceptedCallMakeAfterRegistration();
			} else {
				Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
				clean();
			}
		}

		@Override
		public void onRegistrationStarted(ISipManager aSipManager) {
		}

		@Override
		public void onAccounts(ISipManager aSipManager) {
		}
	};

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager()
				.unregisterListener(sipManagerListener);
	}

	private void makeInterceptedCall(String aCallIntercpetUri) {
	}	


	private void makeGsmCall(String aCallIntercpetUri) {
		SipUri uri = new SipUri(aCallIntercpetUri, "", aCallIntercpetUri, "");
		uri.setExternal(true);
		SipUri formattedNumber = uri.buildFormattedUri();
		CallActivity.makeOutgoingSipToGsmCall(mContext, formattedNumber, null);
	}

	private void makeVippieCall(String aCallIntercpetUri) {
	}

	public void handleCallInterceptFromIntentIfProvided(Intent aIntent) {
		final String action = aIntent.getAction();
		final Uri data = aIntent.getData();
		if (isCallInterceptAction(action) && data != null) {
			// Percent-escapes are decoded before storing, so "tel:%2B123" becomes "tel:+123".
			final String uri = Uri.decode(data.toString());
			handleCallIntercept(uri);
		}
	}

	private void handleCallIntercept(String aCallInterceptUri) {
		// Stored before scheduling, because the handler reads the field rather than a message
		// argument.
		mCallInterceptUri = aCallInterceptUri;
		scheduleInterceptedCallMake();
	}

	/**
	 * A null or unlisted action gives false, and matching is by exact string equality against
	 * CALL_INTERCEPT_ACTIONS.
	 */
	public static boolean isCallInterceptAction(final String action) {
		if (action != null) {
			for (String interceptAction : CALL_INTERCEPT_ACTIONS) {
				if (interceptAction.equals(action)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param action
	 * @return true if the action is [ACTION_SENDTO, ACTION_SEND]
	 */
	public static boolean isSmsInterceptAction(final String action) {
		if (action != null) {
			for (String interceptAction : SMS_INTERCEPT_ACTIONS) {
				if (interceptAction.equals(action)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void extractDataFromStartIntent(Intent aSrcIntent, Intent aTargetIntent) {
		String action = aSrcIntent.getAction();

		// A relaunch from the recent-apps list would carry the old dial or SMS intent, so nothing
		// is copied and the target intent stays untouched.
		if (isStartedFromHistory(aSrcIntent)) {
			return;
		}
		// A call action without data copies nothing and falls through to the SMS check. The two
		// action lists share no entries, so it ends at the final log.
		if (isCallInterceptAction(action)) {
			final Uri data = aSrcIntent.getData();
			Log.d(String.format("Start intent Action: %s uri: %s", 
					action, (data != null ? data.toString() : null)));

			if (data != null) {
				aTargetIntent.setAction(action);
				aTargetIntent.setData(data);
				return;
			}
		}

		// Action and data are copied only when data is present, and the body extra is added only
		// when the source has one.
		if (isSmsInterceptAction(action)) {
			Uri data = aSrcIntent.getData();
			String bodyTexte = aSrcIntent.getStringExtra(KEY_SMS_BODY);

			Log.d(String.format("Start intent Action: %s uri: %s body: %b",
					action, (data != null ? data.toString() : null),
					(bodyTexte != null)));

			if (data != null) {
				aTargetIntent.setAction(action);
				aTargetIntent.setData(data);

				// pass the sms body on to the target intent
				if (bodyTexte != null) {
					aTargetIntent.putExtra(KEY_SMS_BODY, bodyTexte);
				}

				return;
			}
		}

		// Reached only when nothing was copied into the target intent.
		Log.i("NativeActionInterceptHelper: obtained action: " + action);
	}

	private static boolean isStartedFromHistory(final Intent startIntent) {
		final int flags = startIntent.getFlags();
		return (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}

}
