/*
 * Abstract dialer screen that inflates the dialer layout, listens to the shared SIP manager and
 * forwards its open, close and registration events to empty hooks that subclasses override. The
 * listener is registered in onCreate and removed in onDestroy, so the manager-backed helpers work
 * only between those two calls. When the view is created, the host activity's intent decides
 * whether the screen is in get-number mode. makeDialpadCall then either places a call or returns
 * the dialed number to the caller.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class BaseDialerFragment extends VippieFragment {

    public static final String ACTION_RESTORE = "ACTION_RESTORE";

    public static final String EXTRA_USER = "EXTRA_USER";

    public static final String EXTRA_PASS = "EXTRA_PASS";

    public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";

    public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";

    public static final String EXTRA_NUMBER = "NUMBER";

    private ISipManager mSipManager;

    /**
     * True only after handleIntent saw ACTION_GET_NUMBER; makeDialpadCall reads it to choose
     * between calling and returning the number.
     */
    private boolean mRequestNumber;
    
    /**
     * Adapts manager callbacks to the fragment's hooks and drops the manager argument, since the
     * fragment already holds it; onReady and onAccounts are ignored.
     */
    private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

        @Override
        public void onReady(ISipManager manager) {

        }

        @Override
        public void onOpen(ISipManager manager) {
            onSipManagerOpen();

        }

        @Override
        public void onClose(ISipManager manager) {
            onSipManagerClose();

        }

        @Override
        public void onRegistrationStarted(ISipManager manager) {
            // The qualifier is required: the anonymous listener has its own
            // onRegistrationStarted(ISipManager), so an unqualified zero-argument call would be
            // looked up only in the listener and would not compile.
            BaseDialerFragment.this.onRegistrationStarted();

        }

        @Override
        public void onRegistrationResult(ISipManager manager, int code, int type, String reason) {
            // Qualified for the same reason as above, because the listener declares an
            // onRegistrationResult with a different parameter list.
            BaseDialerFragment.this.onRegistrationResult(code, type, reason);

        }

        @Override
        public void onAccounts(ISipManager manager) {

        }
    };
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialer, container, false);

        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager comes from the application and is shared; this registration must be paired
        // with the unregister in onDestroy, or the listener would outlive the fragment.
        mSipManager = VippieApplication.getSipManager();
        mSipManager.registerListener(mSipManagerListener);
    }

    /**
     * The activity's intent is read each time the view is created, so get-number mode follows the
     * launching intent after the view is recreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //
        // Check the intent
        //
		handleIntent(getActivity().getIntent());

		super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {

        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        mSipManager.unregisterListener(mSipManagerListener);
    }
    
    /**
     * An intent with no action leaves mRequestNumber unchanged; any action resets it, and only
     * ACTION_GET_NUMBER sets it. For example, ACTION_RESTORE gives false and ACTION_GET_NUMBER
     * gives true.
     */
    protected void handleIntent(Intent intent) {
        if (intent.getAction() != null) {
            mRequestNumber = false;
            if (intent.getAction().equals(ACTION_GET_NUMBER)) {
                Log.i("Dialer.onNewIntent: GetNumberMode = true");
                mRequestNumber = true;
            }
        }
    }

    protected void onSipManagerOpen() {

    }

    protected void onSipManagerClose() {

    }

    protected void onRegistrationStarted() {

    }

    protected void onRegistrationResult(int code, int type, String reason) {

    }

    protected void onNewVoiceMessages(int numberNewMessages, int numberTotalMessages) {

    }

    protected void onMwiClose() {

    }
    
    protected final ISipManager getSipManager() {
        return mSipManager;
    }
    
    /**
     * Delegates to the manager, so it needs onCreate to have run first; before that mSipManager is
     * null.
     */
    protected final boolean isRegistered() {
        return mSipManager.isRegistered();
    }

    protected final boolean isTryingToRegister() {
        return mSipManager.isRegistering();
    }
    
    public void nop(View view) {
        
    }

    /**
     * Emergency numbers go to the native dialer before either mode is checked. Otherwise, normal
     * mode sends the number as an external SipUri to an outgoing SIP-to-GSM call, while get-number
     * mode returns it as EXTRA_NUMBER with RESULT_OK and finishes the activity.
     */
    protected final void makeDialpadCall(String number, String accountId) {
        
        if(EmergencyNumbers.isEmergencyNumner(number)){
            VippieApplication.nativeCall(getContext(), number);
            return;
        }

        Log.d("Call thru state: " + SettingsManagerImpl.getInstance().isCallThruEnabled());

        if (!mRequestNumber) {
            if (PhoneNumberUtil.isPhoneNumber(number)) {

            } else {
                
            }

            SipUri sipUri = new SipUri(number, "", accountId, "");
            sipUri.setExternal(true);

            CallActivity.makeOutgoingSipToGsmCall(getActivity(), sipUri.buildFormattedUri(), null);

        } else {

            if (SettingsManagerImpl.getInstance().isCallThruEnabled()) {

            }
            // In get-number mode the number goes back to the screen that asked for it.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_NUMBER, number));
            getActivity().finish();
        }
    }

    protected final void sendMessage(Contact contact) {

    }

    /**
     * The raw number is parsed into a SipUri before it is handed to the application's number
     * handling with the fixed argument 2.
     */
    protected final void sendMessage(String number) {

        SipUri sipUri = SipUri.parse(number);

        VippieApplication.handleNumber(getActivity(), sipUri, 2);
    }
}
