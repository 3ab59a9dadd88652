/*
 * Shows the splash screen and decides where the app goes next. Without an account, a delayed task
 * opens account setup after three seconds. With an account, a background thread fetches an auth
 * token. If the token and a stored password both exist, the first contacts sync runs and the
 * splash waits for its broadcast; otherwise the events step or the delayed task opens the tabs
 * screen. A missing password deletes the account. A touch skips the delay unless a sync receiver
 * is registered.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.features.event.SplashEventManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.DeepLinksHandler;
import unique.packagename.util.ShareActionHelper;

public class Main extends Activity {

	private static final String TAG = "Main";
	/**
	 * Delay in milliseconds before the splash ends on its own.
	 */
	private static final long SPLASHTIME = 3000L;

	private Handler mHandler = new Handler();
	private Runnable mRunnable = new HandleFinish();
	private BroadcastReceiver mContactsSyncBroadcastReceiver;
	private BroadcastReceiver mEventsSyncBroadcastReceiver;
	private View mLoadingText;
	private View mLoadingBar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The splash layout has to be set before the progress views are looked up below, or
		// findViewById returns null.
		splashLoaderDateDriven();

		// Footer of the view - progress section
		mLoadingText = findViewById(R.id.text_loading);
		mLoadingBar = findViewById(R.id.loading);

		// Check if account is registered, if not - run setup procedure
		final Account account = Authenticator.getAccount(this);
		if (account == null) {
			mHandler.postDelayed(mRunnable, SPLASHTIME);
		} else {
			getAuthToken(account);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mContactsSyncBroadcastReceiver != null) {
			unregisterReceiver(mContactsSyncBroadcastReceiver);
		}

		if (mEventsSyncBroadcastReceiver != null) {
			unregisterReceiver(mEventsSyncBroadcastReceiver);
		}
	}

	protected void splashLoaderDateDriven() {
		setContentView(SplashEventManager.getSplashLayoutSafe());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch cancels the pending delayed finish; while a sync receiver is registered, the
			// splash then waits only for the sync broadcast.
			mHandler.removeCallbacks(mRunnable);

			// If both listeners are unregistered we need to manually force
			// finish
			if (mContactsSyncBroadcastReceiver == null && mEventsSyncBroadcastReceiver == null) {
				handleFinish();
			}
		}

		return super.onTouchEvent(event);
	}

	private synchronized void handleFinish() {
		// The timer, a touch, a sync broadcast and account removal can all reach this method; the
		// lock and the finishing check let only the first caller start the next screen.
		if (isFinishing()) {
			return;
		}

		if (Authenticator.getAccount(this) == null) {
			final String accountType = getText(R.string.account_type).toString();
			AccountManager accountManager = AccountManager.get(this);
			// With no account, the account manager's add-account flow starts for the app's account
			// type using this activity, and the splash finishes in every branch.
			accountManager.addAccount(accountType, null, null, null, this, null, null);
		} else if (DeepLinksHandler.handleIntent(this, getIntent())) {
			// A link opens its screens without startMainActivity, so the first-run set-up runs here.
			FirstRunStrategy.initialize(this);
		} else {
			startMainActivity();
		}

		finish();
	};

	private void getAuthToken(final Account account) {

		// Get auth token
		new Thread() {
			@Override
			public void run() {
				// getResult blocks until the authenticator answers, which is why this runs on its
				// own thread; mHandler was created on the UI thread, so tasks posted from here
				// still run there.
				AccountManagerFuture<Bundle> f = AccountManager.get(Main.this).getAuthToken(account, "", null, null,
						null, null);
				try {
					if (TextUtils.isEmpty(f.getResult().getString(AccountManager.KEY_AUTHTOKEN))) {
						// An empty token is only logged and nothing is posted, so the splash stays
						// until a touch.
						Log.w(TAG, "getAuthToken empty token!");
					} else if (verifyIfDataIsNotInterrupted()) {
						processNextStep();
					} else {
						// A token without a stored password counts as an interrupted setup, so the
						// account is removed and setup starts again.
						deleteAccount(account);
					}
				} catch (OperationCanceledException e) {
					Log.e(TAG, "OperationCanceledException", e);
					mHandler.postDelayed(mRunnable, SPLASHTIME);
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
					mHandler.postDelayed(mRunnable, SPLASHTIME);
				} catch (AuthenticatorException e) {
					Log.e(TAG, "AuthenticatorException", e);
					mHandler.postDelayed(mRunnable, SPLASHTIME);
				}
			}
		}.start();
	}

	private void processNextStep() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The activity may have finished while the token was being fetched, for example
				// after a touch, and then nothing new is started.
				if (isFinishing()) {
					return;
				}
				// Contacts sync is tried first. The events step runs only if contacts were already
				// synced, and the timer ends the splash only if both are done.
				if (!startFirstTimeContactsSync()) {
					if (!startFirstTimeEventsSync()) {
						mHandler.postDelayed(mRunnable, SPLASHTIME);
					}
				}
			}
		});
	}

	private boolean startFirstTimeContactsSync() {
		final Account account = Authenticator.getAccount(this);
		AccountManager accountManager = AccountManager.get(this);
		String finishedSync = accountManager.getUserData(account, "com.ccphone.pbx.CONTACTS_FINISHED_SYNC");
		// An empty marker in the account's user data means the first contacts sync has not
		// completed.
		if (TextUtils.isEmpty(finishedSync)) {
			// Needs to be synchronized
			setLoadingContentPage(R.string.msg_loading_contact);
			// The receiver is created once; a repeated call shows the loading text again but
			// neither registers a second receiver nor requests another sync.
			if (mContactsSyncBroadcastReceiver == null) {
			// Register receiver
				mContactsSyncBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					final String result = intent.getStringExtra("com.ccphone.pbx.CONTACTS_SYNC");
					// A failed sync ends the splash as well: the periodic sync tries again later.
					if ("ok".equals(result) || "fail".equals(result)) {
						if(mEventsSyncBroadcastReceiver == null) {
							// After contacts sync reports, events sync starts unless its receiver
							// already exists; with events synced before, the splash ends here.
							if (!startFirstTimeEventsSync()) {
								handleFinish();
							}
						}
					}
				}
			};
				registerReceiver(mContactsSyncBroadcastReceiver, new IntentFilter("com.ccphone.pbx.CONTACTS_SYNC"));
			// Start first sync
			Bundle bundle = new Bundle();
			// The manual and expedited extras ask the sync framework to run this sync now, even if
			// automatic sync is off; the periodic sync below takes its period in seconds, 24 × 60
			// × 60 = 86400.
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
			// Start periodic sync - once a day
				ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 24 * 60 * 60);
			}
			return true;

		}
		return false;
	}

	private boolean startFirstTimeEventsSync() {
		Account account = Authenticator.getAccount(this);
		AccountManager accountManager = AccountManager.get(this);
		String finishedSync = accountManager.getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED");

		if (TextUtils.isEmpty(finishedSync)) {
			// Events sync is not waited for: the service starts, the tabs screen opens and the
			// splash finishes right away, returning true.
			accountManager.setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_CUSTOM", "true");
			EventsSyncService.startService(this, true);
			startMainActivity();
			finish();
			return true;
		}
		return false;
	}

	private void startMainActivity() {
		FirstRunStrategy.initialize(this);
		final Intent intent = new Intent(this, TabsFragmentActivity.class);


		// Data carried by the launching intent, such as a share, is copied onto the intent for the
		// tabs screen.
		ShareActionHelper.extractDataFromStartIntent(getIntent(), intent);

		if(ShareActionHelper.isActionShareForIntent(getIntent())) {
			com.jalvatra.util.Log.d("Received share action in Main Activity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// CLEAR_TOP closes any activities above an existing tabs screen in the task instead of
		// stacking a new copy on top of them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void setLoadingContentPage(final int loadingTextResource) {
		// Each progress view is optional; a missing one is skipped, and the text view is cast to
		// TextView to set the message.
		if (mLoadingText != null) {
			if (mLoadingText.getVisibility() != View.VISIBLE) {
				mLoadingText.setVisibility(View.VISIBLE);
			}
			((TextView) mLoadingText).setText(loadingTextResource);
		}

		if (mLoadingBar != null) {
			if (mLoadingBar.getVisibility() != View.VISIBLE) {
				mLoadingBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @return true if a password is stored in settings, false otherwise
	 */
	private boolean verifyIfDataIsNotInterrupted() {
		final String password = VippieApplication.getSettings().getPassword();
		if(TextUtils.isEmpty(password)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes account and clears app data
	 * @param account - account to delete
	 */
	private void deleteAccount(final Account account) {
		// Cancel contacts sync
		ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
		AccountManager accountManager = AccountManager.get(this);
		final AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				// No handler is passed to removeAccount, so this callback runs on the main thread,
				// and after the data is cleared handleFinish can take the account-setup branch.
				VippieApplication.clearData(Main.this);
				handleFinish();
			}
			
		};

		accountManager.removeAccount(account, callback, null);
	}

	private class HandleFinish implements Runnable {
		public void run() {
			handleFinish();
		}
	}
}
