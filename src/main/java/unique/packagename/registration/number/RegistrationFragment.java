/*
 * A phone-number sign-up screen that takes a number and country, asks the server to send an
 * activation code by SMS or by a callback, and then sends the typed or captured code back to
 * finish activation. User actions go through the click and editor listeners to
 * SignUpByNumberHandler, and its replies come back through the ISignUpByNumberStateProvider built
 * in createStateProvider, each posted through mHandler. RegistrationActivityStateHandler holds the
 * current step and shows or hides the widgets for it. A 60-second countdown runs while a code is
 * awaited. An SMS broadcast receiver, registered in onResume and removed in onPause, fills the
 * code field when a matching message arrives.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.widget.DefocusableEditText;

@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

    /**
     * Together with KAZAKHSTAN_CC and NORWAY_CC, this goes into mSpecificCC, the list of codes
     * that normalizeRawNumber never strips from the front of a number.
     */
    private static final String ITALY_CC = "39";

    /**
     * Countdown length in milliseconds, so the wait for a code lasts 60 seconds before the screen
     * moves to REGISTRATION_STATE_SENT_TIMEOUT.
     */
    private static final int REGISTRATION_TIMEOUT = 60000;

    /**
     * Countdown tick in milliseconds, so the seconds-left label is refreshed once a second.
     */
    private static final int REGISTRATION_TIMEOUT_TICK = 1000;

    private static final String KAZAKHSTAN_CC = "7";

    private static final String NORWAY_CC = "47";

    /**
     * Checked by isSpecificCC. For these codes a leading copy of the code stays in the number:
     * with cc "47", the digits "4712345678" come back unchanged, while with cc "48" the digits
     * "48601234567" become "601234567".
     */
    private static List<String> mSpecificCC = Arrays.asList(KAZAKHSTAN_CC, NORWAY_CC, ITALY_CC);

    public static final String ACTION_LOGIN = "action_login";

    /**
     * When the activity intent carries this action, isPhoneNumberAdd becomes true and is passed to
     * both registration steps.
     */
    public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";

    /**
     * Key of a RegistrationNumber parcelable. setupRegistrationData reads it from a Bundle, and
     * setPredefinedNumberExtra writes it into an Intent.
     */
    private static final String REGISTRATION_NUMBER_EXTRA = "registration_number_extra";

    /**
     * Key of the int step that onCreateView reads from the activity intent. It defaults to
     * REGISTRATION_STATE_ZERO when absent.
     */
    private static final String REGISTRATION_STATE_EXTRA = "registration_state_extra";

    private static final String dialogTextFormat = "%s +%s %s";

    /**
     * Host activity cast in onAttach. It is told when the first focus on the number field moves
     * the screen out of the zero step.
     */
    private IOnRegistrationBtnListener mCallback;

    /**
     * Created and opened in onCreateView and closed in onDestroyView. It sends both registration
     * steps, the feedback message and the sent-SMS lookup used in onResume.
     */
    private SignUpByNumberHandler mSignUpByNumberHandler;

    /**
     * Starts closed, in REGISTRATION_STATE_ZERO. It applies no step until open() has been called,
     * which onCreateView and onResume do.
     */
    protected RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();

    /**
     * Recreated on each onResume and set back to null after a successful unregister in onPause.
     */
    private ActivationCodeReceiver mActivationSMSReceiver;

    private LinearLayout mRequestCall;

    private LinearLayout mCreateSend;

    private TextView mCodeSent;

    private TextView mCc;

    private LinearLayout mActivateSend;

    private TextView mInfo;

    private LinearLayout mNumberFrame;

    private TextView mCountdown;

    /**
     * Subclass hook: returning true turns on the number-update mode even when the intent lacks
     * ACTION_UPDATE_PHONE_NUMBER.
     */
    protected boolean isPhoneNumberAdd() {
        return false;
    }

    private TableRow mCodeSection;

    /**
     * Parent view passed to onCreateView. Its id is the target that replaceFragment swaps.
     */
    private ViewGroup mContainer;

    /**
     * Only one countdown is kept. fireCountdown cancels the previous one before starting a new
     * one.
     */
    private RegistrationTimeoutCounter mCounter;

    /**
     * Set when the server reports that the callback was used. Nothing in this class reads it back.
     */
    private boolean isCallbackUsed = false;

    /** EditText fields. */
    private DefocusableEditText mNumber;

    private DefocusableEditText mCode;

    /**
     * Copy of the mode worked out in onCreateView. It goes to registerStepOne and registerStepTwo
     * as their last argument.
     */
    private boolean isPhoneNumberAdd = false;

    /**
     * Number preset by setNumber. When it is empty, setupPhoneNumber falls back to
     * getPhoneNumberWithoutCc.
     */
    private String mInitNumberValue = "";

    /**
     * ISO country preset by setCountry. It is applied only when non-empty.
     */
    private String mInitIsoValue = "";

    /**
     * Puts the number under the same key that setupRegistrationData looks for and returns the
     * intent so calls can be chained.
     */
    public static Intent setPredefinedNumberExtra(Intent intent, RegistrationNumber number) {
        return intent.putExtra(REGISTRATION_NUMBER_EXTRA, number);
    }

    /**
     * Stores a starting step, one of the RegistrationActivityStateHandler state values, which
     * onCreateView applies after opening the state handler.
     */
    public static Intent setPredefinedStateExtra(Intent intent, int state) {
        return intent.putExtra(REGISTRATION_STATE_EXTRA,  state);
    }

    /**
     * Marks the intent with ACTION_UPDATE_PHONE_NUMBER, which turns on update mode when the
     * fragment reads it.
     */
    public static Intent addNumberUpdateAction(Intent intent) {
        return intent.setAction(ACTION_UPDATE_PHONE_NUMBER);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.registration_activity_number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutID(), so the views looked up in setupActivityLayout
        // come from registration_activity_number.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        mContainer = container;
        // Keeps the soft keyboard hidden at start and pans the window instead of resizing it when
        // the keyboard opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: "
                + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + mDeviceId);

        final Intent intent = mActivity.getIntent();
        isPhoneNumberAdd = (ACTION_UPDATE_PHONE_NUMBER.equals(intent.getAction())) || isPhoneNumberAdd();

        // The sign-up handler is created before any listener or state change that could call it.
        setupRegistrationHandler();

        // The views must be bound first, because the step change below calls setupPhoneNumber and
        // touches every section.
        setupActivityLayout(view);
        final Bundle args = getArguments();

        setupRegistrationData(args);

        setupListeners();

        // Opened before the step is set, otherwise setRegistrationState would drop the value from
        // the intent.
        mStatehandler.open();
        final int state = mActivity.getIntent().getIntExtra(REGISTRATION_STATE_EXTRA, RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);
        mStatehandler.setRegistrationState(state);

        setupFieldsActions();
        return view;
    }

    /**
     * Accepts a preset number after creation. Only when the bundle holds one does it refill the
     * number field and country and move a screen still in the zero step to the start step.
     */
    public void setRegistrationArguments(Bundle registrationTransferBundle) {
        if(setupRegistrationData(registrationTransferBundle)) {
            setupPhoneNumber();
            setupCountryArgument();
            if(mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
                mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the country preset from the arguments is applied once the
        // base view is ready.
        setupCountryArgument();
    }

    private void setupCountryArgument() {

        // An empty ISO means no preset, and the country chosen by the base class is left alone.
        if(mInitIsoValue.length() > 0) {
            setCountryFromIso(mInitIsoValue, false);
        }
    }

    /**
     * Stores the parcelable's raw number and country ISO for later use and returns true only when
     * both the bundle and the number are present.
     */
    private boolean setupRegistrationData(Bundle args) {
        if (args != null) {
            final RegistrationNumber number = args.getParcelable(REGISTRATION_NUMBER_EXTRA);
            if (number != null) {
                setNumber(number.rawNumber);
                setCountry(number.countryIso);
                return true;
            }
        }
        return false;
    }

    private void setupFieldsActions() {
        // The first focus on the number field moves the screen from the zero step to the start
        // step and tells the host. Later focus changes do nothing because the step is no longer
        // zero.
        mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
                    mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
                    mCallback.onRegistrationZeroStep(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
                }
            }
        });
        mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action on the number field acts like pressing the send
                // button. Any other action is left to the default handling.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    mCreateSend.performClick();
                    return true;
                }
                return false;
            }
        });
        mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action on the code field acts like pressing the activate
                // button.
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    mActivateSend.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the state handler closed in onPause, so step changes that arrive while paused
        // are dropped.
        mStatehandler.open();

        // If the handler reports that an SMS was already sent to prefix plus normalized number,
        // the code is looked for among messages already received.
        if (mSignUpByNumberHandler.wasSmsSent(getChosenCountryPrefix() + getRawNumberNormalized())) {
            readActivationCodeFromInbox();
        }

        registerActivationCodeReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement IOnRegistrationBtnListener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallback = (IOnRegistrationBtnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnRegistrationBtnListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed before the state handler closes, so an SMS arriving while paused
        // no longer reaches the code field.
        unRegisterActivationCodeReceiver();
        mStatehandler.close();
    }

    @Override
    public void onDestroyView() {
        // The sign-up handler is opened in onCreateView, through setupRegistrationHandler, so it
        // is closed together with the view.
        mSignUpByNumberHandler.close();
        super.onDestroyView();
    }

    private void setupListeners() {
        setupCreateSendListener();
        setupActivateSendListener();
    }

    protected void replaceFragment() {
        // Replaces the container's content with the login sign-up fragment and adds the change to
        // the back stack, so Back returns to this screen.
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.addToBackStack(null);
        t.replace(mContainer.getId(), new unique.packagename.registration.signup.fragment.SignUpByLoginFragment());
        t.commit();
    }

    private void setupCreateSendListener() {
        mCreateSend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Runs before the number is built, so a country code typed into the number picks
                // the country and is stripped, and getChosenCountryPrefix then gives the new
                // prefix.
                checkInputCountry();
                mNumber.clearFocus();
                final RegistrationNumber number = 
                    new RegistrationNumber(getChosenCountryIso(),
                            getChosenCountryPrefix(), getRawNumberNormalized());

                // The length check uses the normalized number without its country code. Only a
                // valid length leads to the SMS confirmation dialog.
                if (isNumberProperLength(number.rawNumber)) {
                    showSmsAskDialog(number);
                    // The call-request button is bound to this accepted number. It stays visible
                    // only in REGISTRATION_STATE_SENT_TIMEOUT.
                    setupCallbackBtnListener(number);
                } else {
                    showWrongLengthError();
                }
            }
        });
    }

    /**
     * Each accepted number replaces the button's listener, so the callback dialog always shows the
     * number most recently submitted.
     */
    protected void setupCallbackBtnListener(final RegistrationNumber registrationNumber) {
        mRequestCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallbackAskDialog(registrationNumber);
            }
        });
    }

    /**
     * Picks the country from the typed number and strips its country code.
     */

    private void checkInputCountry() {
        // When checkNumberCountry finds no country in the typed text, the field and the chosen
        // country stay as they are.
        final PhoneNumberUtil.Country country = checkNumberCountry(getNumberFromTextView());
        if (country != null) {
            setCountryFromIso(country.getIso(), true);
            // Rewrites the field with the number returned by PhoneNumberVippie.getRawNumber for
            // the detected country code.
            mNumber.setText(
                PhoneNumberVippie.getRawNumber(
                    getNumberFromTextView(), String.valueOf(country.getCountryCode()))
            );
        }
    }

    /**
     * Static so other screens can show the same wrong-length error on their own field.
     */
    public static void setWrongLenghtError(final EditText errorView) {
        errorView.setError(errorView.getContext().getString(R.string.registration_wrong_number_length));
    }

    private void showWrongLengthError() {
        setWrongLenghtError(mNumber);
    }

    public static final int NUMBER_MIN_LENGTH = 5;

    public static final int NUMBER_MAX_LENGTH = 15;

    /**
     * Bounds are inclusive: "1234" fails, "12345" passes, a 15-digit number passes and a 16-digit
     * one fails.
     */
    public static boolean isNumberProperLength(String number) {
        return (number.length() >= NUMBER_MIN_LENGTH)
                && (number.length() <= NUMBER_MAX_LENGTH);
    }

    private void setupActivateSendListener() {
        mActivateSend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a code that passes RegistrationUtils.isCodeValid is sent. Otherwise the
                // error is shown on the code field and the step is unchanged.
                final String code = mCode.getText().toString();
                if (RegistrationUtils.isCodeValid(code)) {
                    // This step stops the countdown and disables the activate button, so the code
                    // cannot be sent twice while the request runs.
                    mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
                    final RegistrationNumber number = 
                        new RegistrationNumber(getChosenCountryIso(),
                                getChosenCountryPrefix(), getRawNumberNormalized());
                    mProgress = ProgressDialog.show(mActivity,
                            getText(R.string.profile_progress_title),
                            getText(R.string.please_wait));
                    // The number is rebuilt from the current field and country, the same way as in
                    // the send listener.
                    mSignUpByNumberHandler.registerStepTwo(number, code, isPhoneNumberAdd);
                } else {
                    mCode.setError(getText(R.string.registration_invalid_verification_code));
                }

            }
        });
    }

    private void setupPhoneNumber() {
        // A preset number takes priority. Otherwise the base class supplies the device's number
        // without its country code.
        String number = mInitNumberValue;
        if (number.length() == 0) {
            number = getPhoneNumberWithoutCc();
        }

        // Called on every change to the start step, so returning to it resets the field to the
        // preset or device number.
        mNumber.setText(number);
    }

    private void setupActivityLayout(View view) {
        mNumber = (DefocusableEditText) view.findViewById(R.id.registration_phone_number_value);
        mNumberFrame = (LinearLayout) view.findViewById(R.id.registration_phone_number_frame);
        mCode = (DefocusableEditText) view.findViewById(R.id.verification_code_value);
        mCc = (TextView) view.findViewById(R.id.registration_country_code_value);
        mCreateSend = (LinearLayout) view.findViewById(R.id.registration_register_button);
        mActivateSend = (LinearLayout) view.findViewById(R.id.registration_send_code_button);
        mRequestCall = (LinearLayout) view.findViewById(R.id.registration_start_callback);
        mCodeSection = (TableRow) view.findViewById(R.id.verification_code_section);
        mCodeSent = (TextView) view.findViewById(R.id.registration_code_sent);
        mCountdown = (TextView) view.findViewById(R.id.registration_countdown);
        mInfo = (TextView) view.findViewById(R.id.registration_create_info);

    }

    /**
     * The state provider is built first, because the handler reports every server reply through
     * it.
     */
    private void setupRegistrationHandler() {
        final ISignUpByNumberStateProvider stateHandler = createStateProvider();
        mSignUpByNumberHandler = new SignUpByNumberHandler(mActivity, stateHandler);
        // Opened with the device id taken from the base class. onDestroyView closes it.
        mSignUpByNumberHandler.open(mDeviceId);
    }

    private ISignUpByNumberStateProvider createStateProvider() {
        return new ISignUpByNumberStateProvider() {
            @Override
            public void onNoAccountForNumber(RegistrationNumber registrationNumber) {}

            @Override
            public void onRegistrationStepOneResponse() {
                // Each reply is posted through mHandler together with a label. Widgets and dialogs
                // are touched only inside the posted Runnable.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onRegistrationStepOneResponse");
            }
            @Override
            public void onRedistrationStepTwoResponse() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onRegistrationStepTwoResponse");

            }

            @Override
            public void onAccountAlreadyExists(final String login, final String password,
                    final RegistrationNumber number) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // The empty string is passed as the third argument. The base class decides
                        // what the existing-account dialog shows.
                        showExistingAccountDialog(login, password, "", number);
                    }
                }, "onAccountAlreadyExists");
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, "Badly deactivated account error",
                                Toast.LENGTH_LONG).show();
                    }
                }, "onBadlyDeactivatedAccount");
            }

            @Override
            public void onApiErrorSmsSentError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
                    }
                }, "onApiErrorSmsSentError");
            }

            @Override
            public void onWrongNumberSmsSentError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
                    }
                }, "onWrongNumberSmsSentError");
            }

            @Override
            public void onBlacklistedNumberSmsSentError(final RegistrationNumber number) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // A blacklisted number is offered the callback route instead of SMS.
                        showCallbackAskDialog(number);
                    }
                }, "onBlacklistedNumberSmsSentError");
            }

            @Override
            public void onConnectionError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");
            }

            @Override
            public void seServerInternalError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUnknownError");
            }

            @Override
            public void onUnknownError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUnknownError");
            }

            @Override
            public void onTooManySmsRequests(final RegistrationNumber number) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity,
                                getText(R.string.registration_too_many_sms_request_from_the_same_device),
                                Toast.LENGTH_LONG).show();
                        // After the toast, the callback route is offered for the same number.
                        showCallbackAskDialog(number);
                    }
                }, "onTooManySmsRequests");
            }

            @Override
            public void onWrongAuthorizationCode() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_wrong_authorisation_code),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onWrongAuthorizationCode");
            }

            @Override
            public void onTooManyAuthorizationAttempts() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity,
                                getText(R.string.registration_too_many_authorisation_attempts),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onTooManyAuthorizationAttempts");
            }

            @Override
            public void onSmsState(final Boolean isSent, final RegistrationNumber number) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A sent SMS moves the screen to the code-entry step, which starts the
                        // countdown. Otherwise the callback dialog is offered.
                        if (isSent) {
                            cancelProgressDialog();
                            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                        } else {
                            showCallbackAskDialog(number);
                        }
                    }
                }, "onSmsState");
            }

            @Override
            public void onSmsPending(final RegistrationNumber number) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // A pending SMS is handled like a sent one: the countdown starts and the
                        // code can be entered.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                }, "onSmsPending");
            }

            @Override
            public void onAccountActivated(final String login, final String password,
                    final RegistrationNumber number) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        showAccountActivated(login, password, "", number);
                    }
                }, "onAccountActivated");
            }

            @Override
            public void onCallbackUsed(final RegistrationNumber number) {
                // Unlike the other replies, this one is not posted through mHandler. The dialog is
                // shown on the calling thread.
                cancelProgressDialog();
                isCallbackUsed = true;
                showFeedbackSendDialog(number);
            }

            @Override
            public void onFeedbackSent(final boolean isFeedbackSent) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Toast t;
                        // The toast text only tells whether the feedback sent by sendNeverGot was
                        // delivered.
                        if (isFeedbackSent) {
                            t = Toast.makeText(mActivity,
                                    getText(R.string.registration_we_will_get),
                                    Toast.LENGTH_LONG);
                        } else {
                            t = Toast.makeText(mActivity,
                                    getText(R.string.registration_we_will_get_error),
                                    Toast.LENGTH_LONG);
                        }
                        t.show();
                    }
                }, "onFeedbackSent");
            }

            @Override
            public void onCallbackStarted() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_callback_started),
                                Toast.LENGTH_LONG).show();
                        // REGISTRATION_STATE_PENDING uses the same layout as
                        // REGISTRATION_STATE_SENT, so a callback also starts the countdown and
                        // shows the code field.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
                    }
                }, "onCallbackStarted");
            }

            @Override
            public void onAccountActivationError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // A failed activation returns to the code-entry step. This re-enables the
                        // activate button and restarts the countdown from 60 seconds.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                }, "onAccountActivationError");
            }

            @Override
            public void onAlreadyExistNumberError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_already_exist_number),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onAlreadyExistNumberError");
            }

            @Override
            public void onAlreadyAssignedNumberError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_already_assigned_number),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onAlreadyAssignedNumberError");
            }
        };
    }

    private String getNumberFromTextView() {
        return mNumber.getText().toString();
    }

    /**
     * Reads the field each time, so the result follows edits and country changes made since the
     * last call.
     */
    protected final String getRawNumberNormalized() {
        return normalizeRawNumber(getNumberFromTextView(), getChosenCountryPrefix());
    }

    /**
     * Example with cc "48": "0601 234 567" becomes "0601234567", then the local 0 is replaced by
     * "48" to give "48601234567", and the leading "48" is then removed, giving "601234567".
     */
    public static String normalizeRawNumber(String number, String cc) {
        final String numberPrepared = prepareNumberForRegistration(number, cc);
        // Number starts with cc code without 00 or +
        final boolean isNumberWithCC = numberPrepared.startsWith(cc) && !isSpecificCC(cc);
        // replaceFirst takes a regular expression, which acts as a literal match here because cc
        // holds only digits.
        return isNumberWithCC ? numberPrepared.replaceFirst(cc, "") : numberPrepared;
    }

    /**
     * Non-digits are removed first. Then the international prefixes "00" or "011" are dropped, and
     * a single leading 0 is replaced by the country code. Example: "0048 601" gives "48601", and
     * "011 1 555" gives "1555".
     */
    private static String prepareNumberForRegistration(String number, String CC) {
        // Clear all except 0-9
        String newNumberToFill = number.replaceAll("\\D", "");

        if (newNumberToFill.startsWith("+")) {
            // Clear +
            newNumberToFill = newNumberToFill.substring(1);
        } else if (newNumberToFill.startsWith("00")) {
            // 00 international prefix
            newNumberToFill = newNumberToFill.substring(2);
        } else if (newNumberToFill.startsWith("011")) {
            // 011 international prefix
            newNumberToFill = newNumberToFill.substring(3);
        } else if (newNumberToFill.startsWith("0")) {
            // Local number
            newNumberToFill = CC + newNumberToFill.substring(1);
        }

        return newNumberToFill;
    }

    /**
     * Linear scan of mSpecificCC with exact string matching: "47" matches, "047" or "+47" do not.
     */
    public static boolean isSpecificCC(String cc) {
        for (String specificCc: mSpecificCC) {
            if (specificCc.equals(cc)) {
                return true;
            }
        }

        return false;
    }

    protected void showSmsAskDialog(final RegistrationNumber number) {
        final String text = prepareSmsAskNumber(number);

        // The listener's positive button sends the SMS request. The window is widened to full
        // width after show() returns the dialog.
        RegistrationDialogProvider.getSmsSendAlertDialog(
                mActivity, text, new RegistrationDialogProvider.DialogListener() {

                    @Override
                    public void onPositive(DialogInterface dialog, Object... params) {
                        // The request is sent before the progress dialog opens. A later server
                        // reply closes that dialog through cancelProgressDialog.
                        fireSendSms(number);
                        mProgress = ProgressDialog.show(mActivity,
                                getText(R.string.profile_progress_title),
                                getText(R.string.please_wait));
                        dialog.cancel();

                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {

                    }
                }).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Example: country code "48" and raw number "601234567" give "+48 601234567".
     */
    public String prepareSmsAskNumber(final RegistrationNumber number) {
        return "+" + number.countryCode + " " + number.rawNumber;
    }

    protected final void fireSendSms(final RegistrationNumber number) {
        // Step one with "-1" is the SMS request. registrationCall sends the same step with "-2"
        // for the callback request.
        mSignUpByNumberHandler.registerStepOne(number, "-1",
                isPhoneNumberAdd);
    }

    /**
     * Reached from the call-request button, from the blacklisted and too-many-SMS replies, and
     * from an unsent SMS state.
     */
    protected void showCallbackAskDialog(final RegistrationNumber number) {
        final String text = prepareSmsAskNumber(number);
        RegistrationDialogProvider.getCallbackStartDialog(mActivity, text,
                new RegistrationDialogProvider.DialogListener() {

                    @Override
                    public void onPositive(DialogInterface dialog, Object... params) {
                        // Unlike the SMS path, no progress dialog is opened here.
                        registrationCall(number);
                        dialog.cancel();

                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {

                    }
                }).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected final void registrationCall(final RegistrationNumber number) {
        mSignUpByNumberHandler.registerStepOne(number, "-2",
                isPhoneNumberAdd);
    }

    private void showFeedbackSendDialog(final RegistrationNumber number) {
        final AlertDialog dialog = RegistrationDialogProvider.getFeedbackDialog(mActivity,
                new RegistrationDialogProvider.DialogListener() {

                    @Override
                    public void onPositive(DialogInterface dialog, Object... params) {
                        // The first listener parameter is taken as the feedback text and sent
                        // together with the number's prepared form.
                        sendNeverGot((String) params[0], number);
                        dialog.cancel();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {

                    }
                });

        // Here the window size is set before show(), on the dialog object returned by the
        // provider.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void sendNeverGot(String message, RegistrationNumber number) {
        // The device id goes with the message. onFeedbackSent reports whether it was delivered.
        mSignUpByNumberHandler.doNeverGot(number.preparedNumber, mDeviceId, message);
    }

    private void readActivationCodeFromInbox() {
        final String activationCode = new ActivationCodeFromSms().readActivationCodeFromInbox(getActivity());
        // A null result means no code was found, and the field is left unchanged.
        if (activationCode != null) {
            mCode.setText(activationCode);
            Toast.makeText(mActivity, getResources().getText(R.string.account_activation_sms_obtained),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void registerActivationCodeReceiver() {
        try {
            mActivationSMSReceiver = new ActivationCodeReceiver();
            // Listens for incoming SMS broadcasts with priority 4. Any failure while registering
            // is logged and the screen works without automatic code capture.
            IntentFilter SMSfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            SMSfilter.setPriority(4);
            mActivity.registerReceiver(mActivationSMSReceiver, SMSfilter);
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    private void unRegisterActivationCodeReceiver() {
        try {
            // Failures, such as a receiver that was never registered, are only logged. The field
            // keeps its old value in that case.
            mActivity.unregisterReceiver(mActivationSMSReceiver);
            mActivationSMSReceiver = null;
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    /**
     * Inner class, so it writes to this fragment's code field and counter.
     */
    class ActivationCodeReceiver extends ActivationCodeFromSmsBroadcastReceiver {
        @Override
        protected String onIncomingSms(Context context, SmsMessage[] SMSmessages) {
            // The parent class extracts the code from the messages. A null or empty result leaves
            // the field untouched.
            String activationCode = super.onIncomingSms(context, SMSmessages);
            if (activationCode != null && !"".equals(activationCode)) {
                mCode.setText(activationCode);
                // Stopping the counter keeps the timeout step from replacing the code-entry layout
                // after the code has arrived.
                finishCounter();
                Toast.makeText(
                    mActivity,
                    getResources().getText(R.string.account_activation_sms_received),
                    Toast.LENGTH_SHORT)
                    .show();
            }
            return activationCode;
        }
    }

    /**
     * Restarts the 60-second wait from the beginning. Called on every change to the SENT or
     * PENDING step.
     */
    protected void fireCountdown() {
        if (mCounter != null) {
            mCounter.cancel();
        }
        mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
        mCounter.start();
    }

    protected void finishCounter() {
        if (mCounter != null) {
            try {
                // Cancelling stops further ticks and onFinish, so the timeout step is not reached.
                mCounter.cancel();
            } catch (Exception e) {
                Log.w("RegistrationActivityStepTwo error finish counter: ", e);
            }
        }
    }

    /**
     * Drives the countdown label and, once the time is up, switches to the step where a call can
     * be requested.
     */
    private class RegistrationTimeoutCounter extends CountDownTimer {

        public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Goes through the state handler, so a timer that ends while the fragment is paused
            // does not change the layout.
            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down: 45 300 ms left gives 45, shown as "45s".
            final int intSecundsLeft = (int) (millisUntilFinished / 1000);
            mCountdown.setText(formatSecondsLeft(intSecundsLeft));
        }

        private String formatSecondsLeft(int secunds) {
            return secunds + "s";
        }

        /**
         * Formats seconds as two-digit mm:ss. Example: 7 gives "00:07", and 75 gives one minute
         * and 15 seconds, "01:15".
         */
        private String convertToTime(int secunds) {
            String out;
            if (secunds < 60) {
                out = "00:";
                if (secunds < 10) {
                    out += "0";
                }
                out += secunds;
                return out;
            } else {
                Integer minutes = secunds / 60;
                out = minutes < 10 ? ("0" + minutes + ":") : (minutes + ":");
                secunds = secunds % 60;
                out += secunds < 10 ? ("0" + secunds) : ("" + secunds);
                return out;
            }
        }
    }

    /**
     * Holds the current step and applies its layout. Each case sets the visibility of every
     * section that step depends on.
     */
    protected class RegistrationActivityStateHandler {

        /**
         * These event values have no case in setRegistrationState. Passing one stores it as the
         * step and changes nothing on screen.
         */
        public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
        public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 5;
        public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;

        public static final int REGISTRATION_STATE_START = 1;
        public static final int REGISTRATION_STATE_SENT = 2;
        public static final int REGISTRATION_STATE_SENT_TIMEOUT = 3;
        public static final int REGISTRATION_STATE_PENDING = 7;
        public static final int REGISTRATION_STATE_PROBLEM = 8;
        public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;
        public static final int REGISTRATION_STATE_ZERO = 10;

        /**
         * Gate set by open() and cleared by close(). While false, setRegistrationState neither
         * stores nor applies anything.
         */
        private boolean mWorking = false;
        public RegistrationActivityStateHandler() {}

        private int mRegistrationState = REGISTRATION_STATE_ZERO;

        public void open() {
            mWorking = true;
        }

        public void close() {
            mWorking = false;
        }

        public int getRegistrationState() {
            return mRegistrationState;
        }

        /**
         * The value is stored before the switch, so a value with no case still becomes the current
         * step while the layout stays as it was.
         */
        public void setRegistrationState(int registrationState) {
            if (mWorking) {
                mRegistrationState = registrationState;
                switch (registrationState) {
                    case REGISTRATION_STATE_START: {
                        setNumberSectionEnabled(true);
                        // The start step resets the number field through setupPhoneNumber, so any
                        // text typed earlier is replaced.
                        setupPhoneNumber();
                        mCreateSend.setVisibility(View.VISIBLE);
                        mCodeSection.setVisibility(View.GONE);
                        mActivateSend.setVisibility(View.GONE);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        mCc.setVisibility(View.VISIBLE);
                        break;
                    }
                    case REGISTRATION_STATE_ZERO: {
                        setNumberSectionEnabled(true);
                        // The zero step hides the country picker, the code prefix and the send
                        // button and leaves only the number field. Focusing that field then leads
                        // to the start step.
                        mCountriesSpinnerFrame.setVisibility(View.GONE);
                        mCc.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mCodeSection.setVisibility(View.GONE);
                        mActivateSend.setVisibility(View.GONE);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        mCc.setVisibility(View.GONE);
                        setTextBg(mNumber, false);
                        break;
                    }
                    case REGISTRATION_STATE_SENT:
                    case REGISTRATION_STATE_PENDING: {
                        // Both waiting steps restart the countdown and show the code section, the
                        // activate button and the countdown label.
                        fireCountdown();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        mActivateSend.setEnabled(true);
                        mCodeSent.setVisibility(View.VISIBLE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.VISIBLE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                    }
                    case REGISTRATION_STATE_SENT_TIMEOUT: {
                        // On timeout the counter is stopped, the countdown label is hidden and the
                        // call-request button is shown, while the code can still be entered.
                        finishCounter();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        mActivateSend.setEnabled(true);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.VISIBLE);
                        mCountdown.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                    }
                    case REGISTRATION_STATE_CODE_BTN_PRESSED: {
                        finishCounter();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        // The activate button stays visible but disabled until a reply moves the
                        // screen to another step.
                        mActivateSend.setEnabled(false);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                    }
                    default: break;
                }
            }
        }

        /**
         * Disabling hides the number frame and the country picker, switches both fields to the
         * inactive background and greys the number text.
         */
        private void setNumberSectionEnabled(boolean enabled) {
            mNumberFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
            mCountriesSpinnerFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
            setTextBg(mNumber, enabled);
            setTextBg(mCc, enabled);
            if (enabled) {
                mCountriesSpinner.setEnabled(enabled);
                mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number));
            } else {
                mCountriesSpinner.setEnabled(enabled);
                mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number_disabled));
            }
        }

        public void showErrorMessagePopup(String error) {}

        /**
         * Active fields get textfield_default_pink and inactive ones textfield_default_holo_light.
         */
        private void setTextBg(TextView view, boolean active) {
            if (active) {
                view.setBackgroundResource(R.drawable.textfield_default_pink);
            } else {
                view.setBackgroundResource(R.drawable.textfield_default_holo_light);
            }
        }

    }

    @Override
    protected void onCountryPicked(int resId, String idd) {
        // Shows the picked country's dialling code with a leading "+", for example "+48" for idd
        // "48".
        mCc.setText("+" + idd);
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    /**
     * Only stores the value. It takes effect in setupPhoneNumber.
     */
    public void setNumber(final String number) {
        mInitNumberValue = number;
    }

    /**
     * Only stores the ISO code. It takes effect in setupCountryArgument, which runs from
     * onViewCreated or setRegistrationArguments.
     */
    public void setCountry(final String country) {
        mInitIsoValue = country;
    }

}
