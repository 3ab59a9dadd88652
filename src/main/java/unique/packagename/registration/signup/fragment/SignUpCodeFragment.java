/*
 * Shows the screen for entering the SMS activation code for the number passed in as a
 * RegistrationNumber argument. The code goes to SignUpActivity when a 4-character PIN is completed
 * or the keyboard's send action fires. While the fragment is resumed, a receiver for incoming SMS
 * fills the field from any activation message. On resume, the inbox is also read if the activity
 * reports an SMS was sent to this number. Buttons ask the activity to place a registration call or
 * resend the SMS.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the {@link
 * unique.packagename.registration.signup.fragment.SignUpCodeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignUpCodeFragment extends Fragment {

    /**
     * Bundle key for the number; newInstance writes it and onViewCreated reads it back.
     */
    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    /**
     * Read from the arguments in onViewCreated; onResume and every click use it, so it must not be
     * used before the view is created.
     */
    private RegistrationNumber registrationNumber;

    private PinEntryEditText codeEditText;

    public SignUpCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Create new instance of {@link unique.packagename.registration.signup.fragment.SignUpCodeFragment}
     * fragment.
     *
     * @return A new instance of fragment SignUpCodeFragment.
     */
    public static SignUpCodeFragment newInstance(
            RegistrationNumber regNumber) {
        Bundle args = new Bundle();
        // Passing the number through the arguments lets it come back when the system recreates the
        // fragment.
        args.putParcelable(KEY_REGISTRATION_NUMBER, regNumber);
        SignUpCodeFragment fragment = new SignUpCodeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.sign_up_code_fragment, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before setupDescription, which formats its preparedNumber, and before any
        // listener can fire.
        registrationNumber = (RegistrationNumber) getArguments().getParcelable(
                KEY_REGISTRATION_NUMBER);
        setupListeners(view);
        setupDescription(view);


        codeEditText = (PinEntryEditText) view.findViewById(R.id.code);
        codeEditText.focus();
        codeEditText.setOnPinEnteredListener(
                new PinEntryEditText.OnPinEnteredListener() {
                    @Override
                    public void onPinEntered(CharSequence str) {
                        // Check length
                        if (str.length() == 4) {
                            // Only a PIN of exactly 4 characters is sent automatically; other
                            // lengths wait for the send key.
                            sendCode(registrationNumber);
                        }

                    }
                });
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Catch "send" event and start activation
                if(actionId==EditorInfo.IME_ACTION_SEND) {
                    // The send key submits whatever is in the field, even if it is shorter than 4;
                    // returning true marks the action as handled.
                    sendCode(registrationNumber);
                    return true;
                }
                return false;
            }
        });
    }

    private void setupDescription(View view) {
        // Example: a preparedNumber of "48123456789" is shown as "+48123456789".
        String formatedNumber = "+" + registrationNumber.preparedNumber;

        TextView descriptionTextView = (TextView) (TextView) view.findViewById(
                R.id.description);

        descriptionTextView.setText(getString(R.string.sign_up_a_text_message_has_sent_to,
                formatedNumber));
    }

    private void setupListeners(View view) {

        view.findViewById(R.id.request_a_call).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The call and resend buttons forward the same number to the activity;
                        // nothing happens when the host is another activity.
                        registrationCall(registrationNumber);
                    }
                });

        view.findViewById(R.id.resend_a_code).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fireSendSms(registrationNumber);
                    }
                });
    }

    // ACTIVATION CODE METHODS

    // Receiver for ActivationCode request
    private ActivationCodeReceiver mActivationSMSReceiver;

    // Check if sms is already arrived
    @Override
    public void onResume() {
        super.onResume();

        // The inbox is searched only when the activity reports an SMS sent to this number, so a
        // code that arrived while paused is still picked up. The receiver registered next covers
        // later messages.
        if (getActivity() instanceof SignUpActivity && ((SignUpActivity)getActivity()).wasSmsSent(registrationNumber.preparedNumber)) {
            readActivationCodeFromInbox();
        }

        // Registered on every resume and unregistered on every pause, so it only listens while
        // this screen is in the foreground.
        registerActivationCodeReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterActivationCodeReceiver();
    }

    private void readActivationCodeFromInbox() {
        // Returns null when no code is found; the field then stays as it is and no toast is shown.
        ActivationCodeFromSms th = new ActivationCodeFromSms();
        String code = th.readActivationCodeFromInbox(getActivity());
        if (code != null) {
            codeEditText.setText(code);
            Toast.makeText(getActivity(), 
                    getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT)
                   .show();
        }
    }

    // Register incoming SMS receiver
    private void registerActivationCodeReceiver() {
        try {
            mActivationSMSReceiver = new ActivationCodeReceiver();
            IntentFilter filter = new IntentFilter(
                    "android.provider.Telephony.SMS_RECEIVED");
            // Priority 4 sets where this receiver runs among other receivers of the ordered
            // SMS_RECEIVED broadcast.
            filter.setPriority(4);
            getActivity().registerReceiver(mActivationSMSReceiver, filter);
        }
        catch (Exception e) {
            // Failure is only logged, so the user can still type the code by hand.
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    // Unregister incoming SMS receiver
    private void unRegisterActivationCodeReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch logs it, and the field then keeps its old value.
            getActivity().unregisterReceiver(mActivationSMSReceiver);
            mActivationSMSReceiver = null;
        }
        catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    /**
     * Proper ActivationCodeReceiver
     */
    class ActivationCodeReceiver
            extends ActivationCodeFromSmsBroadcastReceiver {
        @Override
        protected String onIncomingSms(Context context, SmsMessage[] messages) {
            // The base class extracts the code; this override only fills the field and shows a
            // toast when the code is non-empty, then returns it unchanged.
            String code = super.onIncomingSms(context, messages);
            if (code != null && !"".equals(code)) {
                codeEditText.setText(code);
                Toast.makeText(getActivity(), 
                        getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT)
                       .show();
            }
            return code;
        }
    }

    // END OF ACTIVATION CODE METHODS

    private void sendCode(RegistrationNumber regNumber) {
        // Sends the field's current text together with the number; any check of the code happens
        // in the activity.
        if (getActivity() instanceof SignUpActivity){
            ((SignUpActivity)getActivity()).sendCode(regNumber,
                    codeEditText.getText().toString());
        }
    }

    private void registrationCall(RegistrationNumber regNumber) {
        if (getActivity() instanceof SignUpActivity){
            ((SignUpActivity)getActivity()).registrationCall(regNumber);
        }
    }

    private void fireSendSms(RegistrationNumber regNumber) {
        if (getActivity() instanceof SignUpActivity){
            ((SignUpActivity) getActivity()).fireSendSms(regNumber);
        }
    }

}
