/*
 * Edits one policy's notification settings through a preference screen whose shared preferences
 * act as a working copy. onCreate inflates the rows and finds them in init. setupPolicy then loads
 * the policy, copies its values into the rows and the preference store, drops the call rows for a
 * group and fills the summaries, and setupListeners hooks up the ringtone rows. While the screen
 * is resumed, onSharedPreferenceChanged copies each change under a known key into the policy and
 * redraws the summaries; finish saves the policy. The setup steps, XML and title are protected, so
 * subclasses can replace them.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * Notification settings (tones, light, vibration, popup) of the policy named by the intent's
 * Policy.FetchValues. The rows show the policy and write each change back into it; the policy is
 * saved when the screen finishes.
 */
public class CustomNotificationsActivity extends VippiePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected RingtonePreference mRingtoneMessages;
    protected RingtonePreference mRingtoneCall;
    protected CheckBoxPreference mUseCustomNotifications;
    protected Preference mCallCategory;
    protected Preference mMessagesCategory;
    protected ListPreference mLightMessages;
    protected VibrationPreference mVibrationMessages;
    protected VibrationPreference mVibrationCall;
    protected PopupNotificationPreference mPopupNotificationMessages;
    /**
     * Loaded in setupPolicy and changed in place; it reaches storage only in finish.
     */
    protected Policy mPolicy;
    protected SharedPreferences mSharedPreferences;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, which finds the rows by key in the inflated screen.
        addPreferencesFromResource(getXMLResource());
        mSharedPreferences = getPreferenceManager().getSharedPreferences();
        // init must run before setupPolicy, which writes through the row fields.
        init();
        setupPolicy();
        setupListeners();
        setTitle(getStringTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume, after setupPolicy has written its values in onCreate, so that
        // load is not copied back into the policy as a change.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so no change reaches the policy while the screen is
        // paused.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    protected int getXMLResource() {
        return R.xml.custom_notifications;
    }

    @SuppressWarnings("deprecation")
    protected void init() {
        final PreferenceScreen parent = getPreferenceScreen();
        // This row may be absent from the XML, so mUseCustomNotifications can be null and each use
        // checks it; the other rows are used without a check.
        mUseCustomNotifications = (CheckBoxPreference) parent.findPreference("custom_notifications_use");
        mMessagesCategory = parent.findPreference("custom_notifications_message_category");
        mCallCategory = parent.findPreference("custom_notifications_call_category");
        mRingtoneMessages = (RingtonePreference) parent.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) parent.findPreference("custom_notifications_call_tone");
        mLightMessages = (ListPreference) parent.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) parent.findPreference("custom_notifications_message_vibration");
        mVibrationCall = (VibrationPreference) parent.findPreference("custom_notifications_call_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) parent.findPreference("custom_notifications_message_popup_notification");
    }

    /**
     * The ringtone rows store their path by hand, so that a silent choice ("") is kept too.
     */
    protected void setupListeners() {
        Preference.OnPreferenceChangeListener ringtoneListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false keeps the row from saving the value itself. The string written
                // here still goes through onSharedPreferenceChanged like any other change.
                mSharedPreferences.edit().putString(preference.getKey(), String.valueOf(newValue)).apply();
                return false;
            }
        };
        mRingtoneMessages.setOnPreferenceChangeListener(ringtoneListener);
        mRingtoneCall.setOnPreferenceChangeListener(ringtoneListener);
    }

    protected void setupPolicy() {
        // Which policy is loaded comes from the values Policy.FetchValues reads from the intent.
        mPolicy = new PoliciesRepository().fetch(Policy.FetchValues.getPolicyFetchValues(getIntent()));
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        setupParametersFromPolicy(editor);
        editor.apply();
        handleExtraPolicyFV();
        // Runs after editor.apply, whose in-memory update is immediate, so the summaries read the
        // new tone paths.
        updateSummary();
    }

    protected void setupParametersFromPolicy(SharedPreferences.Editor editor) {
        if (mUseCustomNotifications != null) {
            mUseCustomNotifications.setChecked(mPolicy.enableCustomNotification());
        }
        // The tone rows read their path from the preference store, so the policy's paths are
        // written there under the rows' keys; the other rows are set on the views directly.
        editor.putString(mRingtoneMessages.getKey(), mPolicy.getMessageRingtone());
        editor.putString(mRingtoneCall.getKey(), mPolicy.getCallRingtone());
        mLightMessages.setValue(mPolicy.getMessageLightColorHexString());
        mVibrationMessages.setType(mPolicy.getMessageVibrateType());
        mVibrationCall.setType(mPolicy.getCallVibrateType());
        mPopupNotificationMessages.setType(mPolicy.getMessagePopupNotificationType());
    }

    /**
     * A group chat takes no calls, so its policy shows no call rows.
     */
    @SuppressWarnings("deprecation")
    protected void handleExtraPolicyFV() {
        if (mPolicy.getType() == Policy.TYPE_GROUP_ID) {
            getPreferenceScreen().removePreference(mCallCategory);
        }
    }

    protected void updateSummary() {
        // A key with nothing stored reads as "" and shows as silent.
        mRingtoneMessages.setSummary(getSummaryRingtone(mSharedPreferences.getString(mRingtoneMessages.getKey(), "")));
        mRingtoneCall.setSummary(getSummaryRingtone(mSharedPreferences.getString(mRingtoneCall.getKey(), "")));
        CharSequence light = mLightMessages.getEntry();
        // A light value with no matching entry has a null entry and shows the "none" text.
        mLightMessages.setSummary(TextUtils.isEmpty(light) ? getString(R.string.messages_light_string_none) : light);
        mVibrationMessages.setSummary(mVibrationMessages.getEntry());
        mVibrationCall.setSummary(mVibrationCall.getEntry());
        mPopupNotificationMessages.setSummary(mPopupNotificationMessages.getEntry());
    }

    /**
     * The title of the ringtone at path; an empty path is silence.
     */
    protected String getSummaryRingtone(String path) {
        if (TextUtils.isEmpty(path)) {
            return getString(R.string.pref_ringtone_silent);
        }
        // A path that RingtoneManager cannot resolve gives an empty summary.
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(path));
        return ringtone == null ? "" : ringtone.getTitle(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key maps to one policy setter. Ringtones come from the stored string and the other
        // rows from their own current value. A key that matches no row changes nothing, but the
        // summaries are still redrawn.
        if (mUseCustomNotifications != null && mUseCustomNotifications.getKey().equals(key)) {
            mPolicy.setEnableCustomNotification(mUseCustomNotifications.isChecked());
        } else if (mRingtoneMessages.getKey().equals(key)) {
            mPolicy.setMessageRingtone(sharedPreferences.getString(key, ""));
        } else if (mRingtoneCall.getKey().equals(key)) {
            mPolicy.setCallRingtone(sharedPreferences.getString(key, ""));
        } else if (mLightMessages.getKey().equals(key)) {
            mPolicy.setMessageLightColorHexString(mLightMessages.getValue());
        } else if (mVibrationMessages.getKey().equals(key)) {
            mPolicy.setMessageVibrateType(mVibrationMessages.getType());
        } else if (mVibrationCall.getKey().equals(key)) {
            mPolicy.setCallVibrateType(mVibrationCall.getType());
        } else if (mPopupNotificationMessages.getKey().equals(key)) {
            mPolicy.setMessagePopupNotificationType(mPopupNotificationMessages.getType());
        }
        updateSummary();
    }

    protected String getStringTitle() {
        return getString(R.string.settings_notifications);
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void finish() {
        // The only place the edited policy is written back, saved before the activity finishes.
        mPolicy.save();
        super.finish();
    }
}
