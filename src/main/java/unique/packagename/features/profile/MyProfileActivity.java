/*
 * Shows and edits the signed-in user's profile: phone number, email, username, presence status,
 * password and avatar. The profile comes from UserProfileProvider at once, and
 * MyProfileDownloadedListener refreshes the views when a fresh copy arrives. Email edits go
 * straight into a lazily created editor. A username is first sent to the server on a worker
 * thread, and only an accepted name joins that editor. Password work runs through
 * UserPasswordManager, whose callbacks switch to the UI thread to toggle the progress dialog and
 * the password field. Avatar and SIP presence listeners are registered in onResume and removed in
 * onPause.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.dialog.SetEmailDialog;
import unique.packagename.features.profile.dialog.SetPasswordDialog;
import unique.packagename.features.profile.dialog.SetVippieIdDialog;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.number.ChangeNumberFragment;
import unique.packagename.ui.StatusInputAlert;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Profile screen for the signed-in user. Field edits are collected in one editor and only
 * committed and uploaded in onDestroy, or at once if a username result arrives after it.
 */
public class MyProfileActivity extends VippieActionBarActivity implements PhotoChangeDialogFragment.OnMyProfilePhotoChanged, IOnRegistrationBtnListener,
		ChangeNumberFragment.OnChangeNumberResult {

	private static final int GET_PROFILE = 4;

	/**
	 * Request code shared by the details screen and the number screen; onActivityResult ignores
	 * it.
	 */
	public static final int SHOW_DETAILS = 6;

	protected ImageView mAvatar;
	private IAvatarListener mAvatarListener;
	private TextView mEmail;
	private TextView mPhone;
	private TextView mVippieID;
	private StateIconHandler mStateIconHandler;
	private SetEmailDialog setEmailDialog;
	/**
	 * Holds the most recently opened email dialog; its OK listener reads the input back through
	 * this field.
	 */
	private SetEmailDialog showSetEmailDialog;
	/**
	 * Replaced each time the dialog opens; handleResponseForVippieId acts on whatever dialog this
	 * holds when the server reply arrives.
	 */
	private SetVippieIdDialog setVippieIdDialog;

	
	private SetPasswordDialog setPasswordDialog;

	private UserPasswordManager passManager;

	private TextView mPasswordTv;

	private ImageView mPresenceIcon;

	private TextView mStatus;
	private ProgressDialog mProgress;

	/**
	 * Message codes that mHandler turns into toasts; any other what value is ignored there.
	 */
	private static final int ERROR_USED_EMAIL = 409;
	private static final int ERROR_WRONG_EMAIL = 410;
	private static final int ERROR_SETTING_ID = -1;
	/**
	 * Put in front of the stored number for display, so "4812345" is shown as "+4812345".
	 */
	public static final String PLUS_SIGN = "+";

	/**
	 * Replaced by the downloaded profile in MyProfileDownloadedListener; the editor below is taken
	 * from whichever profile is current at the first edit.
	 */
	private IUserProfile mUserProfile = null;
	private IUserProfileEditor mUserProfileEditor = null;



	public static final String VIPPIE_AVATAR_TEMP = "VippieAvatarTemp.jpg";

	public static final String VIPPIE_CROP_TEMP = "VippieCropTemp.jpg";

	public static final String ACTION_SET_AVATAR = "action_set_avatar";

	public static final String EXTRA_AVATAR_URI = "extra_avatar_uri";
	public static final String DELETE_VALUE_JSON = "NULL";
	
	

	private static final int SENT_OK = 200;
	/**
	 * Reply strings from MyProfileManager.setUsername that handleResponseForVippieId tells apart;
	 * any other reply, null included, counts as an unexpected error.
	 */
	private static final String RESPONSE_OK = "200";
	private static final String USERNAME_ALREADY_EXISTS = "408";
	private static final String USERNAME_SERVER_ERROR = "405";

	/**
	 * Set when the downloaded profile already has a username, after which the username field is
	 * locked.
	 */
	private boolean isLoginStored = false;

	/**
	 * Set first in onDestroy, so a username reply arriving later on the worker thread knows the
	 * shared editor has already been uploaded.
	 */
	private boolean mDestroyed = false;

	/**
	 * Builds an intent for this activity that carries the chosen image URI string under
	 * EXTRA_AVATAR_URI with the set-avatar action.
	 */
	public static Intent getSetAvatarIntent(Context context, String selectedUri) {
		Intent intent = new Intent(context, MyProfileActivity.class);
		intent.setAction(MyProfileActivity.ACTION_SET_AVATAR);
		return intent.putExtra(EXTRA_AVATAR_URI, selectedUri);
	}

	private void showMessageInToast(int resId) {

		showMessageInToast(getString(resId));
	}

	private void showMessageInToast(String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);
					

		// Must run before the progress dialog exists; its callbacks check mProgress for null
		// before touching it.
		setupPasswordManager();

		setupProgresDialog();
		// The returned profile fills the email and username fields right away, so it must not be
		// null; the listener refreshes them once a download completes.
		mUserProfile = UserProfileProvider.fetchMyProfileIfNeeded(this, new MyProfileDownloadedListener(), true);

		mAvatar = (ImageView) findViewById(R.id.avatar_image);
		mPresenceIcon = (ImageView) findViewById(R.id.avatar_status_icon);
		
		mPhone = (TextView) findViewById(R.id.profile_your_number_val);
		// Needs mPhone assigned above, since it installs the click listener on it.
		setupPhoneSection();

		mEmail = (TextView) findViewById(R.id.profile_email_val);
		mEmail.setText(mUserProfile.getEmail());
		mEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetEmailDialog();
			}
		});

		mVippieID = (TextView) findViewById(R.id.profile_vippie_id_val);
		mVippieID.setText(mUserProfile.getUserName());
		mVippieID.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetVippieIdDialog();
			}
		});
		// The hint text takes the app name as its format argument.
		mVippieID.setHint(String.format(getString(R.string.profile_vippie_id), getString(R.string.app_name)));

		mStatus = (TextView) findViewById(R.id.profile_status);

		mStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				provideStatusOnClickAction(mStatus, mPresenceIcon);
			}
		});

		LinearLayout profileDetailsSection = (LinearLayout) findViewById(R.id.profile_details_section);
		LinearLayout didsDetailsSection = (LinearLayout) findViewById(R.id.dids_details_section);
		LinearLayout accountDetailsSection = (LinearLayout) findViewById(R.id.account_details_section);
		
		mPasswordTv = (TextView) findViewById(R.id.profile_password_val);


		mStatus.setHint(getString(R.string.profile_my_status));


		mAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PhotoChangeDialogFragment.newInstance(true).show(getSupportFragmentManager(), "photoChange");
			}

		});
		
		profileDetailsSection.setOnClickListener(prepareProfileDetailsOnClickListener());
		didsDetailsSection.setOnClickListener(prepareNumberDetailsOnClickListener());
		accountDetailsSection.setOnClickListener(prepareAccountOnClickListener());

	
		// The icon handler wraps mPresenceIcon, and the avatar listener must exist before onResume
		// may register it.
		setupStateIconHandler();
		setupAvatarListener();
		setMyOwnAvatarImage();

	}



	/**
	 * The email is not checked with the server here; it goes into the editor and the view, and is
	 * uploaded only when the editor is committed in onDestroy.
	 */
	protected void showSetEmailDialog() {
		showSetEmailDialog = new SetEmailDialog(this, mEmail);

		showSetEmailDialog.setOkBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String userInputEmail = showSetEmailDialog.getUserInputEmail();
				// Created lazily so that email and username edits share one editor and one upload.
				if (mUserProfileEditor == null) {
					mUserProfileEditor = mUserProfile.edit();
				}
				mUserProfileEditor.setEmail(userInputEmail);
				mEmail.setText(userInputEmail);
				
				showSetEmailDialog.dismiss();
			}
		});
		showSetEmailDialog.show();
	}

	/**
	 * While a ChangeNumberFragment is in the manager, Back never closes the activity; if that
	 * fragment is present but not visible, Back does nothing at all.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		ChangeNumberFragment numberFragment = (ChangeNumberFragment) fragmentManager.findFragmentByTag(ChangeNumberFragment.class
				.getSimpleName());
		if (numberFragment != null) {
			if (numberFragment.isAdded() && numberFragment.isVisible()) {
				numberFragment.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void setupPasswordManager() {
		// Each callback posts its work with runOnUiThread, since the manager may report from a
		// non-UI thread.
		passManager = new UserPasswordManager(this, new IUserPasswordManager() {

			@Override
			public void onRequestStart() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new dialog is made only when one exists but is hidden; after onStop
						// sets mProgress to null, no dialog is shown.
						if (mProgress != null) {
							if (!mProgress.isShowing()) {
								setupProgresDialog();
							}
						}
					}
				});
			}

			@Override
			public void onRequestEnd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mProgress != null) {
							// Skipped while finishing, so a late reply does not dismiss a dialog
							// on a closing screen.
							if (mProgress.isShowing() && !isFinishing()) {
								mProgress.dismiss();
							}
						}
					}
				});
			}

			@Override
			public void onPasswordSetResult() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.password_set_success));
						// Once a password is set, later clicks open the dialog in change mode
						// (true).
						mPasswordTv.setText("******");
						mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						mPasswordTv.setOnClickListener(onPasswordClicked(true));
					}

				});
			}

			@Override
			public void onPasswordExistResult(final boolean passwordExist) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The click listener is chosen by whether a password exists, so the dialog
						// opens in set or change mode.
						mPasswordTv.setOnClickListener(onPasswordClicked(passwordExist));
						if (passwordExist) {
							mPasswordTv.setText("******");
							mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mPasswordTv.setHint(R.string.set_password);
						}

					}
				});
			}

			@Override
			public void onPasswordErrorUnknown() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.password_unknown_error));
					}
				});

			}

			@Override
			public void onPasswordErrorWrongOldPassword() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.password_wrong_old_pass));
					}
				});

			}

			@Override
			public void onPasswordChangedResult() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.password_changed));
					}
				});

			}

			@Override
			public void onCommunicationError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.password_communication_error));
					}
				});

			}

			@Override
			public void onPasswordErrorNewPassEqualsOld() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(getString(R.string.new_password_equals_old_error));
					}
				});

			}

		});
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dismisses any earlier dialog first, so at most one progress dialog belongs to this activity.
	 */
	private void setupProgresDialog() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = ProgressDialog.show(this, getText(R.string.profile_progress_title),
				getText(R.string.profile_progress_message));
		// Back cancels the dialog, while a touch outside it does not.
		mProgress.setCancelable(true);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d("MyProfile: profile data obtaining canceled");

				Toast.makeText(MyProfileActivity.this, getString(R.string.profile_data_canceled), Toast.LENGTH_LONG).show();
				// Cancelling closes the screen; onDestroy still uploads any edits already made.
				finish();
			}
		});

		mProgress.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}
	
	private OnClickListener prepareProfileDetailsOnClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyProfileActivity.this, DetailsActivity.class);
				startActivityForResult(intent, SHOW_DETAILS);
				
			}
		};
	}
	private OnClickListener prepareNumberDetailsOnClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startNumberDetailsActivity();
				
			}
		};
	}
	
	
	private OnClickListener prepareAccountOnClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAccountDetailsActivity();
				
			}
		};
	}

	/**
	 * Receives the provider's result and updates the shared profile and the views on success; on
	 * error it leaves the fields read-only.
	 */
	private class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

		@Override
		public void onProfileDownloaded(IUserProfile profile) {
			mUserProfile = profile;
			String userName = mUserProfile.getUserName();
			mVippieID.setText(userName);
			mEmail.setText(mUserProfile.getEmail());
			
			// An existing username is final here: the field is locked so no second name can be
			// requested.
			if (!TextUtils.isEmpty(userName)) {
				isLoginStored = true;
				disableVippieIdEditText();
	
			}
			String phone = mUserProfile.getPhone();
			if (!TextUtils.isEmpty(phone)) {
				setPhoneNumber(phone);
				// Saving the number to settings lets onResume show it on later visits.
				VippieApplication.getSettings().setRegistrationNumber(phone);
			}
			
			
			// The password check starts only for a screen that is still open.
			if (!isFinishing())
				passManager.checkForPasswordSet();
		}

		@Override
		public void onProfileError() {
			// Closes the progress dialog here; on success it is left to the password callbacks.
			if (mProgress != null)
				mProgress.dismiss();
			disableEditTexts();
		}

	}

	private void updateUserProfileData() {
	}

	@Override
	protected void onResume() {
		super.onResume();

		
		// Paired with unregisterSipListener in onPause.
		mStateIconHandler.registerSipListener();
		Settings settings = VippieApplication.getSettings();
		mStatus.setText(UserProfileProvider.getMyProfile().getPresenceText());

		
		String registrationNumber = settings.getRegistrationNumber();
		if (!TextUtils.isEmpty(registrationNumber)) {
			setPhoneNumber(registrationNumber);
		}

		// A non-zero timestamp means an avatar is already known and is shown at once; otherwise
		// the listener is registered and a download requested, and onMyProfileAvatarDownloaded
		// shows it.
		if (UserProfileProvider.getMyProfile().getAvatarTimestamp() != 0) {
			setMyOwnAvatarImage();
		} else {
			VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
			VippieApplication.getSipManager().getAvatarsManager().getMyAvatar(this);
		}
	}


	/**
	 * Empty input clears the field and reinstalls its click listener; any other value gets
	 * PLUS_SIGN in front. A null argument would throw on length().
	 */
	private void setPhoneNumber(String registrationNumber) {

		if (registrationNumber.length() == 0) {
			mPhone.setText(""); //$NON-NLS-1$
			setupPhoneSection();
		} else {
			mPhone.setText(PLUS_SIGN + registrationNumber);
		}
	}



	private void setMyOwnAvatarImage() {
		String myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
		AppImageLoader.getInstance().displayPhoto(myAvatarUri, mAvatar, getString(R.string.message_me));
	}

	private void setupAvatarListener() {
		mAvatarListener = new IAvatarListener() {
			@Override
			public void onNewAvatarDownloaded(String photoPath) {

			}

			@Override
			public void onNewAvatarThumbnailDownloaded(String photoThumbnailPath) {

			}

			@Override
			public void onMyProfileAvatarDownloaded() {
				// Posted through mHandler, which was created with the activity on the main thread,
				// because the download callback may arrive on another thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setMyOwnAvatarImage();
					}
				});
			}

		};
	}

	/**
	 * Besides running the posted avatar refresh, it maps the error codes above to long toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_WRONG_EMAIL:
				showMessageInToast(R.string.profile_error_email_wrong);
				break;
			case ERROR_SETTING_ID:
				// Formats the id error text with the app name.
				showMessageInToast(String.format(MyProfileActivity.this.getString(R.string.profile_error_id_error),
						MyProfileActivity.this.getString(R.string.app_name)));
				break;
			case ERROR_USED_EMAIL:
				showMessageInToast(R.string.profile_error_email_used);
				break;
			}
		};
	};

	private void setupStateIconHandler() {
		mStateIconHandler = new StateIconHandler(mPresenceIcon);
		mStateIconHandler.updateRegistrationStatus();
	}

	/**
	 * Removing the listeners means the email and username dialogs can no longer be opened.
	 */
	private void disableEditTexts() {
		disableEmailEditText();
		disableVippieIdEditText();

	}

	private void disableVippieIdEditText() {
		mVippieID.setOnClickListener(null);
		mVippieID.setFocusable(false);
	}

	private void disableEmailEditText() {
		mEmail.setOnClickListener(null);
		mEmail.setFocusable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MyProfileActivity: onPause");
		// Removed on every pause, even when onResume showed a cached avatar and never added the
		// listener.
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);

		mStateIconHandler.unregisterSipListener();
	}

	@Override
	protected void onStop() {
		// Setting the field to null as well stops later password callbacks from re-creating or
		// dismissing a dialog on a stopped screen.
		if (mProgress != null)
			mProgress.dismiss();
		mProgress = null;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d("MyProfileActivity: onDestroy");
		// Set before the commit, so a username reply that arrives afterwards uploads itself
		// instead of writing into an editor already uploaded.
		mDestroyed = true;
		if (mUserProfile != null) {
			updateUserProfileData();
			// The editor exists only once an email or username was accepted, so an untouched
			// profile is never uploaded.
			if (mUserProfileEditor != null) {
				mUserProfileEditor.commitAndUpload(this);
			}

		}
		super.onDestroy();
	}

	private void checkMyOwnAvatartOnFirstStart() {
	}



	public void provideStatusOnClickAction(TextView statusText, ImageView statusIcon) {
		provideStatusOnClickAction(statusText, statusIcon, this);
	}
    /**
     * Static form lets any activity open the status prompt, which updates the given text and icon
     * views.
     */
    public static void provideStatusOnClickAction(TextView statusText, ImageView statusIcon, Activity activity) {
		StatusInputAlert alert = new StatusInputAlert(activity);
		alert.showInputAlert(statusText, statusIcon);
	}

	

	/**
	 * True only when no username was stored by the download and the field has text.
	 */
	private boolean wasVippieIDChanged() {
		return !isLoginStored && mVippieID.getText().length() > 0;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are dropped, and SHOW_DETAILS results are ignored even when
		// OK; only other OK results reach the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SHOW_DETAILS:
			break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}

		}

	}


	private void startAccountDetailsActivity() {
		// Started without a request code, so no result comes back here.
		Intent intent = new Intent(MyProfileActivity.this, AccountFragmentActivity.class);
		startActivity(intent);
		
	}

	private void startNumberDetailsActivity() {
		Intent intent = new Intent(MyProfileActivity.this, UserDidNumberActivity.class);
		// Uses the same request code as the details screen.
		startActivityForResult(intent, SHOW_DETAILS);

	}

	/**
	 * Asks for confirmation first; only the positive button opens the number screen.
	 */
	public void showSureNumberDetailsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.profile_username_title);
		builder.setMessage(getString(R.string.profile_username_alert));
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startNumberDetailsActivity();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}


	/**
	 * Called only from the worker thread in fireSetVippieID; the reply string is logged and handed
	 * to handleResponseForVippieId unchanged.
	 */
	private String setVippieId(String login) {
		
		Log.d("MyProfileActivity: setVippieId");

		MyProfileManager m = new MyProfileManager();
		String response = m.setUsername(login);
		Log.d("response for login: " + login + ": " + response);
		return response;
	}

	private void handleResponseForVippieId(final String response, final String login) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every response except success switches the dialog back from progress to the
				// button, so the user can try again or pick another name.
				if (USERNAME_ALREADY_EXISTS.equals(response)) {
					setVippieIdDialog.setHintMsg(R.string.set_username_already_in_use_please_choose_another);
					setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				} else if (USERNAME_SERVER_ERROR.equals(response)) {
					showMessageInToast(R.string.set_username_server_error_try_again_later);
					setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				} else if (RESPONSE_OK.equals(response)) {
					if (mDestroyed) {
						// onDestroy has already committed, so the name is uploaded on its own.
						IUserProfileEditor editor = mUserProfile.edit();
						editor.setUserName(login);
						editor.commitAndUpload(MyProfileActivity.this);
						return;
					}
					// Success on a live screen: show the name, lock the field, record it in the
					// shared editor and close the dialog; the upload waits for onDestroy.
					mVippieID.setText(login);
					disableVippieIdEditText();
					if (mUserProfileEditor == null) {
						mUserProfileEditor = mUserProfile.edit();
					}

					mUserProfileEditor.setUserName(login);
					setVippieIdDialog.dismiss();
				} else {
					showMessageInToast(R.string.set_username_unexpected_error_try_again_later);
					setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				}
			}
		});

	}

	@Override
	public void photoChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setMyOwnAvatarImage();

			}
		});

	}

	/**
	 * Captures the flag, so the listener keeps opening the same mode until it is replaced.
	 */
	private OnClickListener onPasswordClicked(final boolean isPasswordSet) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPasswordDialog(isPasswordSet);
			}
		};
	}

	private void showSetVippieIdDialog() {
		Log.d("MyProfileActivity: showSetVippieIdDialog");
		setVippieIdDialog = new SetVippieIdDialog(this);

		// The OK button swaps to a progress view before the request starts, so one dialog sends
		// only one request at a time; every non-success reply swaps it back.
		setVippieIdDialog.setOkBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String userInputName = setVippieIdDialog.getUserInputName();
				
				setVippieIdDialog.switchVisibilityOfBtnAndProgress();

				fireSetVippieID(userInputName);
			}

		});
		setVippieIdDialog.show();
	}

	protected void fireSetVippieID(final String login) {
		// Each request runs on its own new thread; the reply returns to the UI thread inside
		// handleResponseForVippieId.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String response = setVippieId(login);
				handleResponseForVippieId(response, login);
			}
		}).start();

	}

	private void showPasswordDialog(boolean isPasswordSet) {
		// The shared passManager is passed in, so the dialog's requests report through the
		// callbacks set up in setupPasswordManager.
		setPasswordDialog = new SetPasswordDialog(this, isPasswordSet, passManager);

		setPasswordDialog.show();
	}

	private boolean isDialogAvaiable() {
		return setVippieIdDialog != null && setVippieIdDialog.isShowing() && !isFinishing();
	}

	private void setupPhoneSection() {
		Log.d("xxx mPhone.getText()" + mPhone.getText());
			mPhone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Replaces the whole content view with the fragment, tagged with its simple
					// class name, the tag onBackPressed looks up.
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					ChangeNumberFragment fragment = new ChangeNumberFragment();
					transaction.replace(android.R.id.content, fragment, ChangeNumberFragment.class.getSimpleName());
					transaction.commit();
				}
			});
	}

	//IOnRegistrationBtnListener implementation
	@Override
	public void onRegistrationTypeChangeClicked() {
		
	}

	//IOnRegistrationBtnListener implementation
	@Override
	public void onRegistrationZeroStep(int steps) {
	
		
	}

	//OnChangeNumberResult implementation
	@Override
	public void onChangeNumberSuccess(String unformattedNumber) {
		// Only the displayed number changes here, shown with PLUS_SIGN in front; settings are not
		// written.
		setPhoneNumber(unformattedNumber);
		
	}

	@Override
	public String getName() {
		// Title text taken from the more-menu string resource.
		return getString(R.string.more_my_profile);
	}
	
}
