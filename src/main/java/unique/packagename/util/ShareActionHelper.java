/*
 * Carries a share request (a send or send-multiple intent) through until the SIP manager is
 * registered, then calls the listener's onRegistered. handleShareFromIntentIfProvided creates the
 * progress dialog and posts a message to the handler. The handler either finishes at once or shows
 * the dialog and subscribes to SIP registration results, which post the same message again. clean
 * detaches the SIP listener and hides the dialog, and this ends the wait.
 */
package unique.packagename.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.VippieApplication;

public class ShareActionHelper {

	/**
	 * The only message code the handler reacts to. Every scheduling path posts it, so every
	 * registration check runs on the handler's thread.
	 */
	private static final int MSG_SHARE_ATTACHMENT = 9;
	private IShareActionHelper mListener;
	private Context mContext;
	ProgressDialog progressDialog;

	public ShareActionHelper(Context context, IShareActionHelper listener) {
		mListener = listener;
		mContext = context;
	}

	/**
	 * When registered, the handler hides the dialog, notifies the listener and detaches; otherwise
	 * it shows the dialog and waits. progressDialog must already exist, so
	 * handleShareFromIntentIfProvided has to be called first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_ATTACHMENT:
				try {
					Log.d("ShareActionHelper handle attachment");

					if (VippieApplication.getSipManager().isRegistered()) {
						Log.d("ShareActionHelper: register and ready to go!");
						progressDialog.dismiss();
						mListener.onRegistered();
						clean();
					} else {
						progressDialog.show();
						waitUntilRegistered();
					}

				} catch (Exception e) {
					Log.w("ShareActionHelper Error while handling attachment: ", e);
					clean();
				}
				break;
			}
		}
	};

	/**
	 * Only registration results are handled; the other callbacks are empty.
	 */
	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onAccounts(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}

		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int resultCode, int requestId, String text) {
			// A result code of 200 together with a request id other than 200 posts the share
			// message again. Any other combination is only logged, and the dialog stays up.
			if (resultCode == 200 && requestId != 200) {
				scheduleShareAttachmentAfterRegistration();
			} else {
				Log.d("ShareActionHelper: share failed");
			}
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}
	};

	private void scheduleShareAttachmentAfterRegistration() {
		handler.sendEmptyMessage(MSG_SHARE_ATTACHMENT);
	}

	/**
	 * Ends the waiting state from both the success path and the error path.
	 */
	private void clean() {
		unregisterSipManagerListener();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Non-share intents are ignored, so no dialog is created for them.
	 */
	public void handleShareFromIntentIfProvided(Intent intent) {
		if (ShareActionHelper.isActionShareForIntent(intent)) {
			Log.d("ShareActionHelper: handleShareFromIntentIfProvided");
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle("Waiting for registration");
			scheduleShareAttachmentAfterRegistration();
		}
	}

	/**
	 * The result depends only on the action.
	 */
	public static boolean isActionShareForIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
	}

	private void waitUntilRegistered() {
		Log.d("ShareActionHelper waiting until register");
		registerSipManagerListener();
		// Checking again after subscribing covers a registration that finished before the listener
		// was attached.
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleShareAttachmentAfterRegistration();
		}
	}

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);
	}

	/**
	 * Copies the share payload, type and action from the launching intent into another intent.
	 */
	public static void extractDataFromStartIntent(Intent startIntent, Intent intent) {
		String startAction = startIntent.getAction();
		if (startAction != null) {
			if (startAction.equals(Intent.ACTION_SEND)) {
				Uri extraStream = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				intent.putExtra(Intent.EXTRA_STREAM, extraStream);
				Log.d("ShareActionHelper: uri: " + extraStream);

				// Text is copied only when no stream URI was sent.
				if (extraStream == null) {
					String extraText = startIntent.getStringExtra(Intent.EXTRA_TEXT);
					intent.putExtra(Intent.EXTRA_TEXT, extraText);
					Log.d("ShareActionHelper: string: " + extraText);
				}
			} else if (startAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
				ArrayList<Uri> parcelableStream = startIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, parcelableStream);
			}
		}
		// Type and action are copied even when the action is null or not a share action.
		intent.setType(startIntent.getType());
		intent.setAction(startAction);
	}

	public interface IShareActionHelper {
		void onRegistered();
	}
}
