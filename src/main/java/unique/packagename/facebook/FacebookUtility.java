/*
 * Wraps a single Facebook SDK client for logging in and posting the app's share text to the user's
 * feed. The shared instance is built on the first getInstance call and immediately reloads a saved
 * access token and expiry from the app settings. postOnWallDialogBox asks the user first, logs in
 * when the session is invalid, and then opens the feed dialog. A successful login writes the token
 * and expiry back to settings before the follow-up action runs, and outcomes are reported as short
 * toasts.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.settings.SettingsEditor;

public class FacebookUtility {

	/**
	 * Created lazily by getInstance and held in a static field from then on.
	 */
	private static FacebookUtility mFacebookUtility = null;
	private AsyncFacebookRunner mAsyncRunner;
	private Facebook mFacebook;
	private String[] mPermissions = new String[]{"publish_stream"};

	// singleton
	private FacebookUtility() {
		this.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		this.mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		restoreSession();
	}

	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new FacebookUtility();
		}
		return mFacebookUtility;
	}

	// auth facebook
	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	// metoda de login
	public void login(Activity activity, final OnCallbackAction onCallbackAction) {
		// On completion, the login listener stores the session and then calls onCallbackAction
		// with the listener's activity.
		mFacebook.authorize(activity, mPermissions, -1, new LoginDialogListener(activity, onCallbackAction));
	}

	public void postOnWallDialogBox(final Activity activity) {

		String message = String.format(activity.getResources().getString(R.string.facebook_post_on_wall_question), activity.getResources().getString(R.string.app_name));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With no valid session, posting is moved into the login callback, so it runs only
				// after login completes.
				if (!isSessionValid()) {
					login(activity, new OnCallbackAction() {
						public void onSuccess(Activity activity) {
							postOnWall(activity);
						}
					});
				} else {
					postOnWall(activity);
				}
			}
		});
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void postOnWall(Activity activity) {
		Resources res = activity.getResources();
		String attachmentText = TellFriendUtils.getTellFriendText(activity);
		Bundle params = new Bundle();
		params.putString("link", "www.app.example/gv");
		params.putString("description", attachmentText);
		params.putString("picture", "");
		params.putString("name", res.getString(R.string.app_name));
		mFacebook.dialog(activity, "feed", params, new UpdateStatusListener(activity));
	}


	private boolean restoreSession() {

		SettingsEditor se = VippieApplication.getSettings().getEditor();

		String accessToken = se.get("settings_key_facebook_token").getValue();
		long accessExpires = Long.parseLong(se.get("settings_key_facebook_expires").getValue());
		// An empty stored token is not applied, and in that case the stored expiry is skipped as
		// well.
		if (!"".equals(accessToken)) {
			mFacebook.setAccessToken(accessToken);
			// Expiry is kept whole, as the text of the millisecond time, by storeSession.
			mFacebook.setAccessExpires(accessExpires);
		}
		return isSessionValid();
	}


	/*
	 * listener pt. dialog
	 */
	public class UpdateStatusListener extends BaseDialogListener {

		public UpdateStatusListener(Activity activity) {
			super(activity);
		}

		public void onComplete(Bundle values) {
			// Any completion without a post_id shows the not-done toast instead of the done toast.
			final String postId = values.getString("post_id");
			if (postId != null) {
				Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_done), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done), Toast.LENGTH_SHORT).show();
			}
		}
	}


	private final class LoginDialogListener extends BaseDialogListener {

		private final OnCallbackAction onCallbackAction;

		public LoginDialogListener(Activity activity, OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}

		public final void onComplete(Bundle values) {
			// The session is stored before the callback runs, so the token is persisted even if
			// the follow-up action fails.
			storeSession();
			onCallbackAction.onSuccess(mActivity);
		}
	}


	/**
	 * Writes the two keys that restoreSession reads back; commit persists them.
	 */
	private void storeSession() {

		SettingsEditor se = VippieApplication.getSettings().getEditor();
		se.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
		se.setSetting("settings_key_facebook_expires", String.valueOf(mFacebook.getAccessExpires()));
		se.commit();
	}


	public interface OnCallbackAction {
		public void onSuccess(Activity activity);
	}
}
