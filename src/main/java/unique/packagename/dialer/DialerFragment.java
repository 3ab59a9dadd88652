/*
 * Drives the dialpad screen. Digits typed into the Dialpad widget flow through DialpadListener and
 * mHandler into changeNumber, which keeps the country spinner in step with the number's prefix.
 * Picking a country in the spinner rewrites the number's prefix through changeCountry. Pressing
 * call either recalls the last dialed number or goes to handleVippieCheckAndCall, which compares
 * the Dialpad's SIP lookup result to choose between a paid call and a BuddyDialog offering a free
 * call, a free video call or an SMS invite. Balance updates are posted to mHandler and drawn on
 * the balance button, and mCurrentPosition is the spinner index shared by the selection code and
 * the prefix lookup.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.LogCollector;
import unique.packagename.util.StringUtils;

public class DialerFragment extends BaseDialerFragment {

    /**
     * Message codes handled by mHandler; SHOW and HIDE both end in changeNumber, and GET asks the
     * balance handler for a refresh.
     */
    private static final int MSG_SET_BALANCE = 5;
    private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
    private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
    private static final int MSG_GET_BALANCE = 10;
    private static final int MSG_SET_NUMBER = 11;

    private Activity mActivity;
    private ImageView mAddIcon;
    private IBalanceHandler mBalanceHandler;
    private PhoneBookActionsHandler mPhoneBookActionHandler;
    private Dialpad mDialpad;
    private Spinner mCountriesSpinner;
    private CountryAdapterDialpad mCountriesAdapter;
    private BuddyDialog buddyDialog;
    private Button mBalanceButton;
    /**
     * Index into mCountriesAdapter of the chosen country; getChosenCountryPrefix reads the label
     * at this index, so it has to stay within the adapter's count.
     */
    private int mCurrentPosition = 0;
    private DialpadListener mDialpadListener = new DialpadListener();

    /**
     * Stays false until the spinner's first onItemSelected callback, which the spinner delivers
     * for its initial selection; that first callback is ignored so opening the screen does not
     * rewrite the number through changeCountry.
     */
    private boolean firstTimeSpinnerSelected = false;
    /**
     * Time in ms when the wait-for-search message was requested; handleMsg measures its 2.5 s
     * minimum display from this value.
     */
    private long showSearchMessageTime;

    private AdapterView.OnItemSelectedListener mCountriesSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.e("DialerFragment: on spiner item" + position);
            if (firstTimeSpinnerSelected) {
                mCurrentPosition = position;
                changeCountry(position);
            }
            firstTimeSpinnerSelected = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mCurrentPosition = 0;
        }
    };

    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
        @Override
        public void onBonus(CopyOnWriteArrayList<BonusItem> bonus) {
            // do nothing
        }

        @Override
        public void onBalance(Balance balance) {
            // Posting to mHandler moves the button update onto the handler's thread, whatever
            // thread delivers this callback.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
        }

        @Override
        public void onError() {
            // do nothing
        }
    };

    /**
     * Built with the looper of the thread that creates the fragment, so every message below runs
     * on that thread, in the order it was posted.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                case MSG_GET_BALANCE: {
                    IBalanceHandler balance = VippieApplication.getFeaturesManager().getBalanceHandler();
                    if (balance != null) {
                        balance.check(getActivity(), IBalanceHandler.OnAction.REFRESH);
                    }
                    break;
                }

                case MSG_SET_BALANCE: {
                    String balance = (String) msg.obj;
                    // The message can be handled after the fragment has been detached; isAdded
                    // guards getString, getResources and the button access in the formatter.
                    if (isAdded()) {
                        SpannableString spString = prepareBalanceBtnText(balance);
                        mBalanceButton.setText(spString, TextView.BufferType.SPANNABLE);
                    }
                    break;
                }
                case MSG_SET_NUMBER:
                    String number = (String) msg.obj;
                    mDialpad.setNumber(number);

                    break;
                case MSG_SHOW_NUMBER_ACTIONS:
                    changeNumber();
                    break;
                case MSG_HIDE_NUMBER_ACTIONS:
                    changeNumber();
                    break;
            }
        }

        // At 120 dpi or below the text is the bare balance. Above that, the label, a colon and a
        // newline come before the balance, coloured from the newline to the end; at exactly 160
        // dpi the label shrinks to 0.7, otherwise the balance grows to 1.2. Example: label
        // 'Account' (7 chars) and balance '5.00' give 'Account:\n5.00', length 13, with the colour
        // span running from 8 to 13 and a 0.7 span from 0 to 8.
        private SpannableString prepareBalanceBtnText(String balance) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String msgAccountState = getString(R.string.msg_account_state);
            SpannableString spannableString = new SpannableString(balance);
            if (metrics.densityDpi > 120) {
                spannableString = new SpannableString(msgAccountState + ":\n" + balance);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)),
                        msgAccountState.length() + 1, spannableString.length(), 0);
                if (metrics.densityDpi == 160) {
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, msgAccountState.length() + 1, 0);
                } else {
                    spannableString.setSpan(new RelativeSizeSpan(1.2f), msgAccountState.length() + 1, spannableString
                            .length(), 0);
                }
            }
            return spannableString;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Kept for the dialog callbacks and the spinner adapter, which need a Context; initDialog
        // has to run after this assignment.
        mActivity = getActivity();

        initDialog();
        mDialpad = (Dialpad) v.findViewById(R.id.dialer_dialpad);
        mDialpad.setListener(mDialpadListener);

        mAddIcon = (ImageView) v.findViewById(R.id.add_contact_icon);
        mCountriesSpinner = (Spinner) v.findViewById(R.id.country_spinner);
        mCountriesAdapter = new CountryAdapterDialpad(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        mBalanceButton = (Button) v.findViewById(R.id.dialpad_btn_balance);

        mAddIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                contactAdd(getNumber());
            }
        });
        mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
        // An intent with data pre-fills the dialpad with its string minus the first four
        // characters, the length of a scheme such as 'tel:'; without data the dialpad starts
        // empty.
        if (getActivity().getIntent().getData() != null)
        {
            String data  = getActivity().getIntent().getData().toString();
            mDialpad.setNumber(data.substring(4));
        }else
        {
            mDialpad.setNumber("");
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // refresh reg state
        if (getSipManager().isRegistering()) {
            onRegistrationStarted();
        }

        // The listener registered here is removed in onDestroy. A cached balance is shown at once,
        // and MSG_GET_BALANCE then asks for a fresh one through the features manager.
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if (mBalanceHandler != null) {
            mBalanceHandler.registerListener(mBalanceListener);

            Balance balance = mBalanceHandler.getCurrentBalance();
            if (balance != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
            }
        }
        mHandler.sendEmptyMessage(MSG_GET_BALANCE);
    }

    private String getNumber() {
        return mDialpad.getNumber();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Vibration and tones are read again from settings on each resume and switched off in
        // onPause, so the dialpad gives no feedback while paused and picks up setting changes on
        // return.
        Settings s = VippieApplication.getSettings();

        mDialpad.setVibration(s.isButtonsVibrationEnabled());
        mDialpad.setSounds(s.isDialpadButtonsToneEnabled());
        mDialpad.cancelAllButtons(false);
        // Runs a balance check with the ON_REGISTRATION action on every resume, on top of the
        // REFRESH requested from onViewCreated.
        checkBalance();

    }



    @Override
    public void onPause() {
        super.onPause();

        mDialpad.setVibration(false);
        mDialpad.setSounds(false);
        mDialpad.cancelAllButtons(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated; nulling the handler also turns
        // checkBalance into a no-op afterwards.
        if (mBalanceHandler != null) {
            mBalanceHandler.unregisterListener(mBalanceListener);
            mBalanceHandler = null;
        }
        super.onDestroy();
    }

    /**
     * An empty dialpad places no call. Instead it is refilled with the number stored by the
     * previous call, so a second press dials that number again.
     */
    private void callFromDialpad() {
        Log.d("DialerActivity: callFromDialpad: getSipForNumber: " + mDialpad.getSipForNumber(getNumber()));
        if(mDialpad != null) {
            String number = getNumber();
            AndroidSettings settings = VippieApplication.getSettings();
            if(!TextUtils.isEmpty(number)) {
                settings.setLastNumberFromDialpad(number);

                // A user of the app is offered a free call or video call; any other number is called out.
                handleVippieCheckAndCall(number);

            } else {
                mDialpad.setNumber(settings.getLastNumberFromDialpad());
            }
        }
    }



    /**
     * The lookup result is compared with the strings 'sip_not_found' and 'non_vippie_user', and
     * any other value is used as the callee's SIP identity. While registered and still searching
     * with no result, the dialog is told to wait and the time is stored for handleMsg. A resolved
     * identity shows the dialog with the free options. A non-user, or a not-found result once the
     * search has ended or while unregistered, goes straight to a paid call.
     */
    private void handleVippieCheckAndCall(String number) {
        if (VippieApplication.getSipManager().isRegistered() && mDialpad.isSearchingInProgress() && mDialpad.getSipForNumber(number).equals("sip_not_found")) {

            showSearchMessageTime = System.currentTimeMillis();
            buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.WAIT_FOR_SEARCH_RESULT);

        } else if (!mDialpad.getSipForNumber(number).equals("sip_not_found") && !mDialpad.getSipForNumber(number).equals("non_vippie_user")) {
            Log.d("DialerActivity: smake free call to : " + mDialpad.getSipForNumber(number));

            buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.FOUND_VIPPIE);
            buddyDialog.show();

        } else {

            makeDialpadCall(number, mDialpad.getNonFormattedNumber());
        }
    }


    /**
     * Each callback reads the dialpad when the user picks an option, not when the dialog is built.
     * The free options build a SipUri from the looked-up identity and the unformatted number, then
     * call clearLastUser; the boolean passed to makeOutgoingCall selects video.
     */
    private void initDialog() {
        buddyDialog = new BuddyDialog(mActivity, new BuddyDialog.IBuddyDialog() {

            public void makePaidCall() {
                makeDialpadCall(getNumber(), mDialpad.getNonFormattedNumber());

            }

            public void makeFreeVideoCall() {

                SipUri sip = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sip.buildFormattedUri(), true);
                mDialpad.clearLastUser();
            }

            public void makeFreeCall() {

                SipUri sip = new SipUri(mDialpad.getSipForNumber(getNumber()), "", mDialpad.getNonFormattedNumber(), "");
                CallActivity.makeOutgoingCall(mActivity, sip.buildFormattedUri(), false);
                mDialpad.clearLastUser();
            }

            public void inviteBySMS() {
                new TellFriendUtils(mActivity).tellBySms(getNumber());
            }
        });
    }

    public static void collectAndSendLogs(Context ctx) {
        LogCollector.handleSystemLog(ctx);
    }

    private void checkBalance() {
        if (mBalanceHandler != null) {
            mBalanceHandler.check(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION, "");
        }
    }

    protected void callVoiceMail() {
    }

    /**
     * The prefix extra is added only when it is non-null and non-empty; otherwise
     * CheckrateActivity receives no extra at all.
     */
    protected void checkRate(String prefix) {
        Intent intent = new Intent(getActivity(), CheckrateActivity.class);
        if (prefix != null && prefix.length() > 0) {
            intent.putExtra("EXTRA_PREFIX", prefix);
        }
        startActivity(intent);
    }

    /**
     * The returned handler is kept so onActivityResult can forward activity results to it.
     */
    private void contactAdd(String number) {
        mPhoneBookActionHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(number, null).perform(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPhoneBookActionHandler != null) {
            mPhoneBookActionHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void startRechargeActivity() {
        Intent intent = new Intent(getActivity(), AccountFragmentActivity.class);
        startActivity(intent);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.more_dialpad);
    }

    private class DialpadListener implements Dialpad.DialpadListener {

        @Override
        public void onHideDialpad() {
            // do nothing

        }

        /**
         * Posting through mHandler defers the spinner update to a later pass of the message loop
         * instead of running it inside the dialpad callback.
         */
        @Override
        public void onNumberChanged(String number, int length) {

            // Both cases refresh the country spinner for the new number
            if (number.length() > 0) {
                mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
            } else {
                mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
            }
        }

        @Override
        public void onVoiceMail() {
            callVoiceMail();
        }

        @Override
        public void onKeyPressed(int id) {

            switch (id) {
                case R.id.dialpad_btn_dialer_call:
                    callFromDialpad();
                    break;
            }
        }

        /**
         * The rate text is built only while a dialog exists. It fills the non-user template with
         * the app name and the formatted rate, then goes out as NORMAL_NB through handleMsg.
         */
        @Override
        public void onRateResult(ICheckRateHandler.RateInfo res) {

            if (buddyDialog != null) {
                final String sMsg = String
                        .format(String.format(getString(R.string.dialer_msg_number_non_vippie), getString(R.string.app_name),
                                Money.getFormatedValueCurrency(res.mRate)));
                Message msg = new Message();
                msg.what = BuddyDialog.NORMAL_NB;
                msg.obj = sMsg;
                handleMsg(msg);
            }
        }

        /**
         * Only a positive result while the dialog is on screen switches the dialog to the found
         * state; every other case does nothing.
         */
        @Override
        public void isVippieNumber(boolean isVippieNumer) {
            if (isVippieNumer && buddyDialog != null && buddyDialog.isShowing()) {
                Message msg = new Message();
                msg.what = BuddyDialog.FOUND_VIPPIE;
                handleMsg(msg);
            }
        }

        // delivers the message once the search message has been shown for 2.5 s
        private void handleMsg(Message msg) {

            if (buddyDialog != null && buddyDialog.isShowing()) {
                long curS = System.currentTimeMillis();
                // Example: if the wait message was requested 1000 ms ago, the message is delayed
                // 1500 ms; after 3000 ms delta is -500 and it is sent at once. Nothing is sent
                // when the dialog is not showing.
                long delta = 2500L - (curS - showSearchMessageTime);
                buddyDialog.getHandler().sendMessageDelayed(msg, delta > 0 ? delta : 0);
            }
        }

    };

    /**
     * Rewrites the dialpad number for the country chosen at position. A non-empty number whose
     * normalized prefix has at least five characters keeps whatever getPrefix returns and its
     * national number, with a recognised country code swapped for the chosen one; if no code is
     * recognised, '+' and the chosen code are prepended. A shorter or empty number becomes '+' and
     * the code alone, such as '+48' for a label like 'Poland (+48) [PL]'.
     */
    private void changeCountry(int position) {
        String number = mDialpad.getNumber();
        Log.d("DialerFragment changeCountry number " + number + " position " + position);
        String selectedPrefix = getChosenCountryPrefix();
        //number before change
        String prefix = PhoneNumberVippie.normalizePrefix(number, "", "");
        String countryCode;
        if (!number.isEmpty() && prefix.length() >= 5) {
            // only if the number is long enough
            countryCode = PhoneNumberVippie.getCountryCodeFromNumber(number);
            Log.d("DialerFragment countryCodeDialpad " + countryCode);
            if (countryCode != null) {
                // replace existing prefix with current selected
                number = PhoneNumberVippie.getPrefix(number) + selectedPrefix + PhoneNumberVippie.getNationalNumber(number);
            } else {
                // put the selected prefix in front of the number
                number = "+" + selectedPrefix + number;
            }
            mDialpad.setNumber(number);
        } else {
            // number too short or don't have any prefix - set country prefix
            String prefixNumber = "+" + selectedPrefix;
            mDialpad.setNumber(prefixNumber);
        }
    }

    private void changeNumber() {
        //unreg countrySpinner temporary because it will update selection of spinner when numbers update
        mCountriesSpinner.setOnItemSelectedListener(null);
        String number = mDialpad.getNumber();
        // A number with a prefix shows the flag for the ISO code derived from it, with the user's
        // country code passed as context, or hides the spinner when no ISO code is found. An empty
        // or unprefixed number shows the default country.
        if (!number.isEmpty() && !PhoneNumberVippie.getPrefix(number).isEmpty()) {
            String userCountryCode = VippieApplication.getSettings().getCoutryCode();
            String iso = PhoneNumberVippie.getIsoFromNumber(number, userCountryCode);
            Log.d("DialerFragment changeNumber " + number
                    + " userCountryCode: " + userCountryCode
                    + " iso: " + iso
                    + " CountryCode " + PhoneNumberVippie.getCountryCodeFromNumber(number));
            if (iso != null) {
                mCountriesSpinner.setVisibility(View.VISIBLE);
                setCountryFromIso(iso, true);
            } else {
                mCountriesSpinner.setVisibility(View.INVISIBLE);
            }
            mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
        } else {
            mCountriesSpinner.setVisibility(View.VISIBLE);
            setDefaultFlag();
            mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
        }
    }

    /**
     * Prefers the stored ISO code; when it is empty, falls back to matching the stored calling
     * code against the labels.
     */
    private void setDefaultFlag() {
        String defaultIso = VippieApplication.getSettings().getCoutryIso();
        if (defaultIso.isEmpty()) {
            setCountryFromCc(VippieApplication.getSettings().getCoutryCode(), true);
        } else {
            setCountryFromIso(defaultIso, true);
        }
    }

    protected void setCountryFromIso(String iso, boolean fromUser) {
        mCurrentPosition = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(mCurrentPosition, fromUser);
    }

    protected void setCountryFromCc(String cc, boolean fromUser) {
        mCurrentPosition = findCountryPosByCc(cc);
        mCountriesSpinner.setSelection(mCurrentPosition, fromUser);
    }

    /**
     * Looks for labels containing the ISO code in upper case inside brackets, so 'pl' finds a
     * label ending in '[PL]'. An empty code, like a failed search, yields 0, the adapter's first
     * entry.
     */
    protected int findCountryPosByIso(String iso) {
        if (!iso.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0; //we do not have such country
    }

    /**
     * Takes the digits between '(+' and the next ')' of the selected label: for 'Poland (+48)
     * [PL]', beginIndex is 9 and endIndex is 11, which gives '48'.
     */
    private String getChosenCountryPrefix() {
        String selectedCountryItem = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int beginIndex = selectedCountryItem.indexOf("(+") + 2;
        int endIndex = selectedCountryItem.indexOf(")", beginIndex);
        return selectedCountryItem.substring(beginIndex, endIndex);
    }

    /**
     * Unlike findCountryPosByIso, an empty code or no label containing '(+cc)' yields -1 rather
     * than 0.
     */
    protected int findCountryPosByCc(String cc) {
        if (!cc.equals("")) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Spinner adapter over the base country labels that filterCountries can narrow; while
     * mFiltered is null, every lookup falls through to CountryAdapter.
     */
    public class CountryAdapterDialpad extends CountryAdapter {

        private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
        /**
         * Group 1 captures the bracketed upper-case ISO code from labels shaped like 'Poland (+48)
         * [PL]'.
         */
        private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";

        ArrayList<CountryItem> mFiltered;

        public CountryAdapterDialpad(Context context) {
            super(context);
        }

        /**
         * Reuses convertView when the spinner supplies one and inflates the dialpad item layout
         * only when it is null; the flag is refreshed for position in both cases.
         */
        @Override
        protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.registration_spinner_item_dialpad, null);

                convertView = view;

            }

            updateFlag(convertView, (String) getItem(position));

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // A filter list that is empty but not null falls back to the base item here, while
            // getCount reports 0 for it.
            return mFiltered != null && mFiltered.size() > 0 ? mFiltered.get(position).label : super.getItem(position);
        }

        public String getIso(int position) {
            return mFiltered != null && mFiltered.size() > 0 ? mFiltered.get(position).iso : "";
        }

        @Override
        public int getCount() {
            return mFiltered != null ? mFiltered.size() : super.getCount();
        }

        /**
         * Rebuilds mFiltered from the base entries in their order, keeping each label whose
         * bracketed ISO code is in countries. Capacity starts at the set's size and is trimmed at
         * the end. Once this has run, getCount and getItem use only this list, even if it ends up
         * empty.
         */
        public void filterCountries(Set<String> countries) {
            final Pattern p = Pattern.compile(ISO_REGEXP);

            mFiltered = new ArrayList<CountryItem>(countries.size());
            for (int i = 0; i < mEntries.length; i++) {
                String e = mEntries[i];
                Matcher m = p.matcher(e);

                while (m.find()) {
                    String iso = m.group(1);
                    if (!StringUtils.isNullOrEmpty(iso) && countries.contains(iso)) {

                        mFiltered.add(new CountryItem(e, iso));
                    }
                }
            }
            mFiltered.trimToSize();
        }

        public class CountryItem {
            public final String label;
            public final String iso;

            public CountryItem(String label, String iso) {
                this.label = label;
                this.iso = iso;
            }

        }
    }
}
