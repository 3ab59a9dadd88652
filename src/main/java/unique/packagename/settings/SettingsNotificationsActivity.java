/*
 * Extends the inherited custom-notification preference screen with a second set of preferences for
 * group chats: tone, light, vibration and popup. init binds every preference from
 * settings_notifications by key. setupPolicy loads two policies from the repository and pushes
 * their values into the preferences and SharedPreferences. onSharedPreferenceChanged routes each
 * edited key to a handler that refreshes its summary and copies the new value back into the
 * matching policy, and the group-chat policy is written out in finish.
 */
package unique.packagename.settings;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class SettingsNotificationsActivity extends CustomNotificationsActivity {

    protected RingtonePreference mRingtoneGroupChat;
    protected ListPreference mLightGroupChat;
    protected VibrationPreference mVibrationGroupChat;
    protected PopupNotificationPreference mPopupNotificationGroupChat;
    /**
     * Group-chat counterpart of the inherited mPolicy; it is filled by setupPolicy and saved in
     * finish, so it must be set before any group-chat handler or finish runs.
     */
    protected Policy mPolicyGroupChat;


    @Override
    protected int getXMLResource() {
        return R.xml.settings_notifications;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void init() {
        // Every key below must exist in R.xml.settings_notifications: findPreference returns null
        // for an unknown key, the cast lets null through, and the first later call on that field
        // throws NullPointerException.
        final PreferenceScreen parent = getPreferenceScreen();


        mRingtoneMessages = (RingtonePreference) parent.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) parent.findPreference("custom_notifications_call_tone");

        mUseCustomNotifications = null;

        mCallCategory = parent.findPreference("custom_notifications_call_category");
        mMessagesCategory = parent.findPreference("custom_notifications_message_category");

        mLightMessages = (ListPreference) parent.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) parent.findPreference("custom_notifications_message_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) parent.findPreference("custom_notifications_message_popup_notification");

        mVibrationCall = (VibrationPreference) parent.findPreference("custom_notifications_call_vibration");

        mRingtoneGroupChat = (RingtonePreference) parent.findPreference("custom_notifications_group_chat_tone");
        mLightGroupChat = (ListPreference) parent.findPreference("custom_notifications_group_chat_light");
        mVibrationGroupChat = (VibrationPreference) parent.findPreference("custom_notifications_group_chat_vibration");
        mPopupNotificationGroupChat = (PopupNotificationPreference) parent.findPreference("custom_notifications_group_chat_popup_notification");
    }

    @Override
    protected void setupListeners() {
        // Only the group-chat tone gets its change listener here; the remaining listeners are left
        // to super.setupListeners().
        mRingtoneGroupChat.setOnPreferenceChangeListener(getRingtoneGroupChatOnPreferenceChangeListener());
        super.setupListeners();
    }

    @Override
    protected void setupPolicy() {

        final PoliciesRepository rep = new PoliciesRepository();
        mPolicy = rep.fetch("settings_global", 0);
        // One editor is shared with setupParametersFromPolicy, so the inherited values and the
        // group-chat tone are written together by the single apply below.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        setupParametersFromPolicy(editor);

        mPolicyGroupChat = rep.fetch("settings_global", 1);
        editor.putString(mRingtoneGroupChat.getKey(), mPolicyGroupChat.getMessageRingtone());
        // Light, vibration and popup are set straight on their preferences; only the tone goes
        // through the editor, stored as a raw string under its key.
        mLightGroupChat.setValue(mPolicyGroupChat.getMessageLightColorHexString());
        mVibrationGroupChat.setType(mPolicyGroupChat.getMessageVibrateType());
        mPopupNotificationGroupChat.setType(mPolicyGroupChat.getMessagePopupNotificationType());

        editor.apply();

        // Runs last so the summaries show the values just loaded from both policies.
        updateSummary();
    }

    @Override
    protected void handleExtraPolicyFV() {
    }

    @Override
    public void finish() {
        // The group-chat policy is persisted before the activity closes; if setupPolicy never ran,
        // mPolicyGroupChat is null and this call throws.
        mPolicyGroupChat.save();
        super.finish();
    }

    @Override
    protected void updateSummary() {
        updateGroupChatRingtoneSummary();
        updateGroupChatLightSummary();
        updateGroupChatVibrationtSummary();
        updatePopupNotificationGroupChatSummary();

        super.updateSummary();
    }

    private void updateGroupChatRingtoneSummary() {
        String ringtonePath = getGroupChatRingtonePath();
        mRingtoneGroupChat.setSummary(getSummaryRingtone(ringtonePath));
    }

    private void updateGroupChatLightSummary() {
        CharSequence entry = mLightGroupChat.getEntry();
        // getEntry is null when the stored value matches none of the list's entry values, for
        // example an empty colour string, so the summary falls back to the "none" label instead of
        // going blank.
        if (TextUtils.isEmpty(entry))
            entry = getContext().getString(R.string.messages_light_string_none);
        mLightGroupChat.setSummary(entry);
    }

    private void updateGroupChatVibrationtSummary() {
        CharSequence entry = mVibrationGroupChat.getEntry();
        mVibrationGroupChat.setSummary(entry);
    }

    private void updatePopupNotificationGroupChatSummary() {
        CharSequence entry = mPopupNotificationGroupChat.getEntry();
        mPopupNotificationGroupChat.setSummary(entry);
    }

    private String getGroupChatRingtonePath() {
        // Until a tone has been stored, the path falls back to the system default notification
        // sound URI.
        return mSharedPreferences.getString(mRingtoneGroupChat.getKey(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * Each handle method keeps the same order: refresh the visible summary, then copy the
     * preference's current value into mPolicyGroupChat, which is only saved in finish.
     */
    private void handleLightGroupChat() {
        updateGroupChatLightSummary();
        mPolicyGroupChat.setMessageLightColorHexString(mLightGroupChat.getValue());
    }

    private void handleGroupChatRingtone() {
        updateGroupChatRingtoneSummary();
        mPolicyGroupChat.setMessageRingtone(getGroupChatRingtonePath());
    }

    private void handleGroupChatVibration() {
        updateGroupChatVibrationtSummary();
        mPolicyGroupChat.setMessageVibrateType(mVibrationGroupChat.getType());
    }

    private void handlePopupNotificationGroupChat() {
        updatePopupNotificationGroupChatSummary();
        mPolicyGroupChat.setMessagePopupNotificationType(mPopupNotificationGroupChat.getType());
    }

    private Preference.OnPreferenceChangeListener getRingtoneGroupChatOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setGroupChatRingtonePathToShardePreference(String.valueOf(newValue));
                handleGroupChatRingtone();
                // Returning false stops the preference from persisting newValue itself; the value
                // was already stored by hand above, and the summary and policy were updated
                // directly.
                return false;
            }
        };
    }

    private void setGroupChatRingtonePathToShardePreference(String path) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(mRingtoneGroupChat.getKey(), path);
        edit.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The four group-chat keys go to their handlers; every other key, including the inherited
        // message and call keys and a null key, goes to the superclass.
        if (mRingtoneGroupChat.getKey().equals(key))
        {
            handleGroupChatRingtone();
        } else if(mLightGroupChat.getKey().equals(key))
            handleLightGroupChat();
        else if(mVibrationGroupChat.getKey().equals(key))
            handleGroupChatVibration();
        else if (mPopupNotificationGroupChat.getKey().equals(key))
            handlePopupNotificationGroupChat();
        else
            super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    protected String getStringTitle() {
        return getString(R.string.settings_notifications);
    }

}
