/*
 * Registration screen where the user enters a provisioning code, or has it filled from an SMS, and
 * exchanges it for an account. attemptProvisioning checks the field and the network, then runs
 * ProvisioningAsyncTask with a ProvisioningAction. On OK, processMyProfileData registers the app
 * account and fetches the profile. MyProfileDownloadedListener then stores country and phone
 * settings and opens contact sync options, closing the registration screens. The SMS receiver
 * lives between onResume and onPause. An activation code already in the inbox is read when the
 * view is created and submitted at once.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpStatus;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.Utils;

public class ProvisioningFragment extends VippieFragment {

    private static final String TAG = "ProvisioningFragment";
    private LinearLayout mLoginBtn;
    private EditText mProvisioningTxt;
    private IOnLoginBtnListener mCallback;
    private ActivationCodeFromSmsBroadcastReceiver mActivationSMSReceiver;
    /**
     * Username from the last successful provisioning, kept as the display name fallback when the
     * downloaded profile has no phone.
     */
    private String mLogin;
    /**
     * Held only so onDestroy can cancel a request still in flight.
     */
    private ProvisioningAsyncTask mProvisioningAsyncTask;

    public static ProvisioningFragment newInstance() {
        return new ProvisioningFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.registration_provisioning_fragment, null);
        mProvisioningTxt = (EditText) view.findViewById(R.id.provisioning);
        mProvisioningTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // The keyboard's Next action submits the code. mLoginBtn is assigned further down,
                // but this listener only runs on a later key event, after that.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mLoginBtn.performClick();
                    consumed = true;
                }
                return consumed;
            }
        });
        mLoginBtn = (LinearLayout) view.findViewById(R.id.registration_vippie_pass_button);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptProvisioning();
            }
        });
        // The cancel button switches back to the login screen only when the host is
        // SingleActivityLogin; otherwise the click does nothing.
        View cancelButton = view.findViewById(R.id.button_email);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SingleActivityLogin) {
                    ((SingleActivityLogin) getActivity()).showLoginFragment();
                }
            }
        });
        // Must come after both listeners are set, because a code found in the inbox calls
        // attemptProvisioning immediately.
        readActivationCodeFromInbox();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so SMS are only watched while the screen is in
        // the foreground.
        registerActivationCodeReceiver();
    }

    public void resetToStartView() {
        // Hides the submit button; the failure branches in ProvisioningAsyncTask make it visible
        // again.
        mLoginBtn.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterActivationCodeReceiver();
    }

    private void attemptProvisioning() {
        // Only a fully empty field is rejected; whitespace passes through and ends up in the
        // request URL.
        if ("".equals(mProvisioningTxt.getText().toString())) {
            mProvisioningTxt.setError(getString(R.string.registration_provisioning_miss));
        } else {
            mProvisioningTxt.setError(null);
            hideKeyboard();
            if (Utils.isNetworkAvailable(getActivity())) {
                mProvisioningAsyncTask = new ProvisioningAsyncTask(getActivity());
                mProvisioningAsyncTask.execute(new ProvisioningAction(
                        mProvisioningTxt.getText().toString()));
            } else {
                mProvisioningTxt.setError(getString(R.string.internet_not_available));
            }
        }
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.registration_provisioning);
    }

    private void processMyProfileData(String[] results) {
        mLogin = results[0];
        // results[0] is the username and results[1] the password, in the order ProvisioningAction
        // returns them; the provisioning code is passed along as the third argument.
        Authenticator.registerAppAccount(getActivity(), results[0], results[1],
                mProvisioningTxt.getText().toString());
        UserProfileProvider.fetchMyProfileIfNeeded(getActivity(), new MyProfileDownloadedListener(), true);
    }

    private void readActivationCodeFromInbox() {
        ActivationCodeFromSms codeFromSms = new ActivationCodeFromSms();
        String activationCode = codeFromSms.readActivationCodeFromInbox(getActivity());
        // null means no code was found. Unlike the live receiver below, an inbox code is also
        // submitted right away, not just filled in.
        if (activationCode != null) {
            mProvisioningTxt.setText(activationCode);
            attemptProvisioning();
            Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained),
                           Toast.LENGTH_SHORT).show();
        }
    }

    private void registerActivationCodeReceiver() {
        if (mActivationSMSReceiver == null) {
            mActivationSMSReceiver = new ActivationCodeReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // The priority orders this receiver among other receivers of the same SMS broadcast.
            filter.setPriority(4);
            getActivity().registerReceiver(mActivationSMSReceiver, filter);
        }
    }

    private void unRegisterActivationCodeReceiver() {
        if (mActivationSMSReceiver != null) {
            getActivity().unregisterReceiver(mActivationSMSReceiver);
            // Cleared so the next onResume registers a fresh receiver instead of skipping because
            // of the null check.
            mActivationSMSReceiver = null;
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view there is no window token to use, so the keyboard is left as is.
            if (manager != null && getActivity().getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                                InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        } catch (Exception e) {
            // A failure here is only logged, and provisioning continues after it.
            Log.e(TAG, "Problem hiding keyboard, will not hide", e);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mCallback != null) {
            mCallback.onHiddenChanged(IOnLoginBtnListener.Type.PROVISIONING);
        }
    }

    @Override
    public void onDestroy() {
        if (mProvisioningAsyncTask != null) {
            // Stops a pending request when the fragment goes away, so its result does not update
            // views of a destroyed fragment.
            mProvisioningAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    private class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

        @Override
        public void onProfileDownloaded(IUserProfile profile) {
            SettingsEditor editor = VippieApplication.getSettings().getEditor();
            editor.get("settings_key_country_code").setValue(profile.getPrefixNr());
            editor.get("settings_key_country_iso").setValue(profile.getCountryIso());
            editor.get("settings_key_registration_username").setValue(profile.getPhone());
            // Example: a profile with an empty phone gets the provisioned login as its display
            // name; a profile with a phone shows that phone.
            if (TextUtils.isEmpty(profile.getPhone())) {
                editor.get("settings_key_display_name").setValue(mLogin);
            } else {
                editor.get("settings_key_display_name").setValue(profile.getPhone());
            }
            editor.commit();
            Intent intent = new Intent(getActivity(), SynchronizationOptionsActivity.class);
            // CLEAR_TOP together with finishAffinity below closes every registration activity, so
            // Back does not return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            ActivityCompat.finishAffinity(getActivity());
        }

        @Override
        public void onProfileError() {
            // The submit button is not made visible again here, unlike the provisioning failures.
            mProvisioningTxt.setError(getString(R.string.http_connection_failed));
        }
    }

    private class ProvisioningAsyncTask extends HttpRequestAsyncTask {

        public ProvisioningAsyncTask(Context context) {
            super(true, context);
        }

        @Override
        public void onResponseResult(HttpActionResponse actionResponse) {
            // Checked in order: OK, then AUTH_FAIL from an unparsable reply, then HTTP 404, then
            // anything else as a connection failure. AUTH_FAIL and 404 show the same message and
            // restore the submit button.
            if (HttpActionResponse.Status.OK.equals(actionResponse.getStatus())) {
                processMyProfileData(actionResponse.getResults());
            } else if (HttpActionResponse.Status.AUTH_FAIL.equals(actionResponse.getStatus())) {
                mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
                mLoginBtn.setVisibility(View.VISIBLE);
            } else if (actionResponse.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
                mLoginBtn.setVisibility(View.VISIBLE);
            } else {
                mProvisioningTxt.setError(getString(R.string.http_connection_failed));
            }
        }
    }

    private class ActivationCodeReceiver extends ActivationCodeFromSmsBroadcastReceiver {

        @Override
        protected String onIncomingSms(Context context, SmsMessage[] messages) {
            // The base class extracts the code; a null or empty result means the SMS held no
            // activation code.
            String activationCode = super.onIncomingSms(context, messages);
            if (!TextUtils.isEmpty(activationCode)) {
                // A live SMS only fills the field and shows a toast; the user still has to submit
                // it.
                mProvisioningTxt.setText(activationCode);
                Toast.makeText(getActivity(),
                               getResources().getText(R.string.account_activation_sms_received),
                               Toast.LENGTH_SHORT).show();
            }
            return activationCode;
        }
    }

}
