/*
 * Runs the app's settings screen: a header list loaded from R.xml.settings and trimmed to the
 * app's state, header clicks that open other screens, the logout and account-deactivation flows,
 * and four preference fragments for SIP, video, voicemail and contact sync. Both account flows end
 * with mHandler receiving MESSAGE_CLEAR_DATA, which cancels contact sync, calls
 * VippieApplication.exitApp and removes the system account; deactivation gets there only after the
 * remove web service answers "200" on a worker thread, and logout gets there from onUnRegistered
 * or mLogoutReceiver. onCreate and onActivityResult copy the app's Settings into default shared
 * preferences, which the shared summary listener reads to label preferences. The voicemail
 * fragment runs at most one AsyncTask at a time to load or send its settings, behind a progress
 * dialog whose dismissal cancels the task.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.CustomHeaderAdapter;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

/**
 * The activity passes itself to CloudMessagingUtil when logout is confirmed; of the listener
 * callbacks, only onUnRegistered and onFailed do anything here.
 */
public class SettingsActivity extends VippiePreferenceActivity implements CloudMessagingRegistrationListener
{
    /**
     * The what codes mHandler handles: TRY_DEACTIVATE starts the deactivation thread, CLEAR_DATA
     * removes the app account and EXIT exits the app.
     */
    public static final int MESSAGE_TRY_DEACTIVATE = 0;
    public static final int MESSAGE_CLEAR_DATA = 1;
    public static final int MESSAGE_EXIT = 2;
    /**
     * Compared with the whole response body returned by the remove web service; any other non-null
     * body is treated as a deactivation error.
     */
    public static final String WS_RESPONSE_OK = "200";
    /**
     * Boolean extra read by mLogoutReceiver; a missing extra counts as false and only shows the
     * abort toast.
     */
    public static final String LOGOUT_STATE = "logout_state";
    /**
     * Request code for UserDidNumberActivity; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int ACTION_GET_DISPLAY_NAME = 10;
    public static final String DEACTIVATE_WS_LINK = "/remove.ashx";
    /**
     * Headers handed to CustomHeaderAdapter; onBuildHeaders fills it on a fresh build, otherwise
     * setListAdapter rebuilds it from the adapter's items.
     */
    private List<PreferenceActivity.Header> mHeaders;

    /**
     * A true LOGOUT_STATE runs the same logout as a successful unregister; false or absent only
     * tells the user logout was aborted.
     */
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra(LOGOUT_STATE, false))
            {
                logout();
            } else
            {
                Toast.makeText(context, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity (the
     * main thread), and all clear, exit and deactivate work it receives runs there.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MESSAGE_CLEAR_DATA:
                    deleteAppAccount();
                    break;
                case MESSAGE_EXIT:
                    exitDialer();
                    break;
                case MESSAGE_TRY_DEACTIVATE:
                    tryDeactivateAccount();
                default:
                    break;
            }
        }

        private void exitDialer()
        {
            VippieApplication.exitApp();
        }
    };

    /**
     * Sets the restart-on-exit flag before queueing the account clear; that flag is the only thing
     * that sets logout apart from a successful deactivation in this class.
     */
    private void logout()
    {
        VippieApplication.setRestartOnExit(true);
        postClearMessage();
    }

    /**
     * Registration success needs no reaction on the settings screen.
     */
    @Override
    public void onRegistered()
    {

    }

    @Override
    public void onUnRegistered()
    {
        logout();
    }

    @Override
    public void onFailed()
    {
        // The callback may come from any thread, so the abort toast is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancels contact sync and exits the app before asking AccountManager to remove the account;
     * with no account it does nothing.
     */
    private void deleteAppAccount()
    {
        AccountManager accountManager = AccountManager.get(this);
        Account account = Authenticator.getAccount(this);
        if (account != null)
        {
            ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
            VippieApplication.exitApp();
            // The null handler makes AccountManager run this callback on the main thread. It
            // clears app data and calls deleteAppAccount again, which repeats until
            // Authenticator.getAccount returns no account.
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>()
            {
                @Override
                public void run(AccountManagerFuture<Boolean> future)
                {
                    VippieApplication.clearData(SettingsActivity.this);
                    deleteAppAccount();
                }
            }, null);
        }
    }

    /**
     * The web call runs on a new thread, so the UI stays responsive; results come back to the UI
     * through mHandler.
     */
    private void tryDeactivateAccount()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String ret = deactivateAccount();
                Log.d("SettingsActivity: ws response after deactivate: " + ret);
                // A null result means deactivateAccount caught an exception; that case is only
                // logged and the user sees no message.
                if (ret != null)
                {
                    if (WS_RESPONSE_OK.equals(ret))
                    {
                        onApiDeactivated();
                    } else
                    {
                        onApiError();
                    }
                }
            }

            private void onApiError()
            {
                // Posted through mHandler so the toast is created on the main thread, not on this
                // worker thread.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(SettingsActivity.this, getText(R.string.error_deactivating),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            private void onApiDeactivated()
            {
                postClearMessage();
            }
        }).start();
    }

    /**
     * Posts the stored user name as "l" and password as "p" to the remove endpoint built by the WA
     * servers provider, and returns the response body, or null if anything throws.
     */
    private String deactivateAccount()
    {
        String ret = null;
        List<NameValuePair> urlParams = new ArrayList<NameValuePair>(2);
        Settings prefs = VippieApplication.getSettings();

        urlParams.add(new BasicNameValuePair("l", prefs.getUserName()));
        urlParams.add(new BasicNameValuePair("p", prefs.getPassword()));

        FastPostHttp postHttp = new FastPostHttp();
        try
        {
            ret = postHttp.request(urlParams, VippieApplication.getWAServersProvider().createUri(DEACTIVATE_WS_LINK));
        } catch (Exception e)
        {
            Log.e("Error deactivating account ", e);
        }
        return ret;
    }

    /**
     * Two hops: a posted Runnable then sends CLEAR_DATA. Callers on worker or callback threads
     * still get deleteAppAccount run on mHandler's thread, after anything already queued there.
     */
    private void postClearMessage()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
            }
        });
    }

    private static boolean isXLargeTablet(Context context)
    {
        // Masking screenLayout keeps only the size bits; only the xlarge size or larger passes, so
        // large screens get the single-pane layout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shared summary updater. A ListPreference shows the entry label for the value, or no summary
     * when the value is not one of its entries (index -1). A ringtone shows its title, "silent"
     * for an empty value, or nothing when no Ringtone can be resolved. Anything else shows
     * value.toString(), except the password, which shows no summary. It returns true so the new
     * value is stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value)
                {
                    // The value must be non-null; the bind helpers supply "" or false as defaults.
                    // A Boolean becomes "true" or "false" here.
                    String stringValue = value.toString();
                    if (preference instanceof ListPreference)
                    {
                        ListPreference listPreference = (ListPreference) preference;
                        // findIndexOfValue returns -1 for a value that is not among the entry
                        // values, which clears the summary instead of indexing out of range.
                        int index = listPreference.findIndexOfValue(stringValue);
                        preference.setSummary(
                                index >= 0
                                        ? listPreference.getEntries()[index]
                                        : null);

                    } else if (preference instanceof RingtonePreference)
                    {
                        if (TextUtils.isEmpty(stringValue))
                        {
                            // An empty ringtone value means no sound was chosen.
                            preference.setSummary(R.string.pref_ringtone_silent);

                        } else
                        {
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    preference.getContext(), Uri.parse(stringValue));

                            if (ringtone == null)
                            {
                                preference.setSummary(null);
                            } else
                            {
                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }
                        }

                    } else if ("settings_key_password".equals(preference.getKey()))
                    {
                        preference.setSummary(null);
                    } else
                    {
                        preference.setSummary(stringValue);
                    }
                    // Returning true lets the preference store the new value after the summary is
                    // updated.
                    return true;
                }
            };

    /**
     * Attaches the shared listener and calls it once with the stored string, so the summary is
     * right before any change. The key must hold a string in default shared preferences, or
     * getString throws.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Same as bindPreferenceSummaryToValue for keys stored as booleans; unless the preference is a
     * list or ringtone, the summary becomes "true" or "false".
     */
    private static void bindPreferenceSummaryToValueBoolean(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getBoolean(preference.getKey(), false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Copies the app's Settings into default shared preferences before any fragment binds
        // summaries, since those read default shared preferences.
        VippieApplication.getSettings().getEditor().saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        setupActionBar();
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        // Show the Up button in the action bar.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The base class first does its own header handling, such as showing a header's fragment; the
     * ids below then start their own screens or dialogs.
     */
    @Override
    public void onHeaderClick(Header h, int position)
    {
        super.onHeaderClick(h, position);
        // The "all" extra is passed to StarredMessagesActivity, which reads it.
        if (h.id == R.id.settings_header_starred_msgs)
        {
            Intent starredIntent = new Intent(this, StarredMessagesActivity.class);
            starredIntent.putExtra("all", true);
            startActivity(starredIntent);
        } else if (h.id == R.id.settings_header_display_name)
        {
            changeDisplayName();
        } else if (h.id == R.id.settings_header_notifications)
        {
            Intent settingNotifications = new Intent(this, SettingsNotificationsActivity.class);
            startActivity(settingNotifications);
        } else if (h.id == R.id.settings_header_logout)
        {
            showSureLogoutDialog();
        } else if (h.id == R.id.settings_header_deactivate)
        {
            showSureDeactivateDialog();
        } else if (h.id == R.id.settings_header_legal)
        {
            // The legal header opens the dialer website string, with zoom forced on;
            // openLegalWebView opens the EULA string instead.
            String dialerWebsiteUrl = getString(R.string.dialer_website);

            Intent websiteIntent = new Intent(this, SimpleWebView.class);
            SimpleWebView.setWebViewUri(websiteIntent, dialerWebsiteUrl);
            SimpleWebView.setWebZoomingForce(websiteIntent, true);
            startActivity(websiteIntent);
        } else if (h.id == R.id.settings_header_main_setting)
        {
            Intent main_setting = new Intent(this, CallthroughActivity.class);
            startActivity(main_setting);
        }
    }

    private void openLoginViaQrCodeActivity()
    {
        Intent i = new Intent(this, LoginViaQrCodeActivity.class);
        startActivity(i);
    }

    /**
     * Called by the base class with its header adapter. mHeaders is rebuilt from the adapter only
     * when it is null, for example after state was restored and onBuildHeaders did not run.
     */
    @SuppressWarnings("unchecked")
    public void setListAdapter(ListAdapter adapter)
    {
        if (mHeaders == null)
        {
            mHeaders = new ArrayList<PreferenceActivity.Header>();
            // When the saved state provides the list of headers, onBuildHeaders is
            // not called, so we build the list of headers here.
            int headerCount = adapter.getCount();
            // The item at index 2 is kept only when call-through is enabled; every other index is
            // always kept.
            for (int i = 0; i < headerCount; i++)
            {
                if (i != 2)
                {
                    mHeaders.add((Header) adapter.getItem(i));
                } else if (VippieApplication.getSettings().isCallThruEnabled())
                {
                    mHeaders.add((Header) adapter.getItem(i));
                }
            }
        }

        // Drops the first and last header on every call. For example, five adapter items with
        // call-through off give indices 0, 1, 3, 4; removing first and last leaves items 1 and 3.
        mHeaders.remove(0);
        mHeaders.remove(mHeaders.size() - 1);

        // The custom adapter shows the trimmed list with the divider layout, replacing the adapter
        // the base class passed in.
        super.setListAdapter(new CustomHeaderAdapter(this, mHeaders, R.layout.custom_header_view_with_divider, true));
    }

    /**
     * The chosen name comes back through onActivityResult under ACTION_GET_DISPLAY_NAME.
     */
    private void changeDisplayName()
    {
        Intent i = new Intent(this, UserDidNumberActivity.class);
        startActivityForResult(i, ACTION_GET_DISPLAY_NAME);
    }

    /**
     * Opens the EULA string in SimpleWebView with zoom forced on, in the same way the legal header
     * opens the website.
     */
    private void openLegalWebView()
    {
        String dialerEulaUrl = getString(R.string.dialer_eula);

        Intent intent = new Intent(this, SimpleWebView.class);
        SimpleWebView.setWebViewUri(intent, dialerEulaUrl);
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    /**
     * Yes sends TRY_DEACTIVATE to mHandler, which starts the background web call; Cancel leaves
     * everything unchanged.
     */
    public void showSureDeactivateDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings_deactivate_title);
        b.setMessage(getString(R.string.settings_deactivate_msg));
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
            }
        });
        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // user cancel this action do nothing here
            }
        });
        b.create().show();
    }

    /**
     * Yes hands the token call to CloudMessagingUtil with this activity as listener; the account
     * is cleared later, only from onUnRegistered.
     */
    private void showSureLogoutDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.settings_logout_title);
        b.setMessage(getString(R.string.settings_logout_msg));
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CloudMessagingUtil.sendCloudTokenToAPIServer(false, SettingsActivity.this);
            }
        });
        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // user cancel this action do nothing here
            }
        });
        b.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the stored display name is unchanged.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == ACTION_GET_DISPLAY_NAME)
            {
                // The display name arrives in the result Intent's action string; data must be
                // non-null for an OK result with this request code.
                VippieApplication.getSettings().getEditor().setSetting("settings_key_display_name", data.getAction());
                VippieApplication.getSettings().getEditor().commit();
                // Committed first, then copied into default shared preferences like onCreate does,
                // so preference screens read the new name.
                VippieApplication.getSettings().getEditor().saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean finish = false;
        switch (item.getItemId())
        {
            // Up closes this activity and reports the item as handled.
            case android.R.id.home:
                finish();
                finish = true;
                break;
            default:
                finish = super.onOptionsItemSelected(item);
                break;
        }
        return finish;
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Two-pane headers and content are used only on xlarge screens.
        return isXLargeTablet(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        // Runs on a fresh build; the base class keeps target with all loaded headers, while
        // mHeaders gets the trimmed copy.
        loadHeadersFromResource(R.xml.settings, target);
        // A copy: the activity saves its own list whole, and setListAdapter trims a restored one.
        mHeaders = new ArrayList<PreferenceActivity.Header>(target);
        Header remove = null;
        for (Header h : mHeaders)
        {
            if (h.id == R.id.settings_header_version)
            {
                // The copy shares Header objects with target, so the version summary set here
                // appears in both lists.
                h.summary = VippieApplication.getAppVersion();
            }
            if (h.id == R.id.settings_header_main_setting)
            {
                remove = h;
            }
        }
        assert remove != null;
        // The main-setting header is left out of mHeaders only; target still holds it.
        mHeaders.remove(remove);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // PreferenceActivity checks fragment names against this list before creating them; any
        // fragment not named here is refused.
        return VippiePrefenceFragment.class.getName().equals(fragmentName)
                || SipPreferences.class.getName().equals(fragmentName)
                || ScreenVideoPreferences.class.getName().equals(fragmentName)
                || VoiceMailPreferences.class.getName().equals(fragmentName)
                || ContactsSynchronizationPreferences.class.getName().equals(fragmentName);
    }

    /**
     * Loads voicemail settings from the service when created, keeps the enable checkbox and email
     * summary in step with them, and sends changes back at once.
     */
    public static class VoiceMailPreferences extends VippiePrefenceFragment
    {
        /**
         * Holds the single running load or send task; it is null when idle, and handleTaskFinished
         * resets it when a task ends.
         */
        public VoicemailAsyncTask mVoicemailAsyncTask;
        /**
         * Passed to each send task; both listeners set it false before sending, so a send from
         * this screen keeps the activity open.
         */
        private boolean isFinishAfterSnedVoicemailSetting = true;
        /**
         * Set by the listeners and cleared after a send completes; sendVoicemailSetting does
         * nothing while it is false.
         */
        private boolean isChangeVoicemailSetting = false;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.voicemail_preferences);

            setHasOptionsMenu(true);

            final CheckBoxPreference cbVoicemail = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
            // For a checkbox the base click toggles the checked state before this listener runs,
            // so getVoicemailSettingsLocal reads the new state.
            cbVoicemail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    changeVoicemailSettings();

                    isFinishAfterSnedVoicemailSetting = false;
                    sendVoicemailSetting();
                    return true;
                }
            });

            Preference prefVoiceMailEmail = findPreference("settings_key_voicemail_email");
            // Change listeners run before the value is stored, so the summary is set from newValue
            // first; getVoicemailSettingsLocal reads the email from the summary.
            prefVoiceMailEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    preference.setSummary((String) newValue);
                    changeVoicemailSettings();
                    isFinishAfterSnedVoicemailSetting = false;
                    sendVoicemailSetting();
                    return true;
                }
            });

            //get data from ws
            startRetrieveVoicemailSettingsAsyncTask();

            // The load task above finishes later on the main thread and can overwrite this
            // summary. The preference must already have a summary here, or getSummary().toString()
            // throws.
            Preference voicemailMailPref = findPreference("settings_key_voicemail_email");
            String summary = voicemailMailPref.getSummary().toString();

            EditTextPreference editTextPref = (EditTextPreference) findPreference("settings_key_voicemail_email");
            // An empty summary shows a placeholder prompt; getVoicemailSettingsLocal maps that
            // exact text back to an empty email.
            if (editTextPref != null)
                if (TextUtils.isEmpty(summary))
                    editTextPref.setSummary(getString(R.string.settings_key_voicemail_set_email));
                else
                    editTextPref.setSummary(summary);
        }

        private void changeVoicemailSettings()
        {
            isChangeVoicemailSetting = true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean finish = false;
            switch (item.getItemId())
            {
                case android.R.id.home:
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    finish = true;
                    break;
                default:
                    finish = super.onOptionsItemSelected(item);
                    break;
            }

            return finish;
        }

        /**
         * Does nothing while another task occupies mVoicemailAsyncTask.
         */
        private void startRetrieveVoicemailSettingsAsyncTask()
        {
            if (mVoicemailAsyncTask == null)
            {
                mVoicemailAsyncTask = new RetrieveVoicemailSettingsAsyncTask(getActivity(), getText(R
                        .string.please_wait).toString(), "");
                mVoicemailAsyncTask.execute();
            }
        }

        /**
         * Returns true only when a change was flagged and a send was requested; the send itself is
         * still skipped if a task is already running.
         */
        private boolean sendVoicemailSetting()
        {
            if (isChangeVoicemailSetting)
            {
                Voicemail.Settings settings = getVoicemailSettingsLocal();
                startSendVoicemailSettingsAsyncTask(settings);
                return true;
            }
            return false;
        }

        /**
         * If the load task or an earlier send is still running, this send is not started and the
         * change is not queued.
         */
        private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings settings)
        {
            if (mVoicemailAsyncTask == null)
            {
                mVoicemailAsyncTask = new SendVoicemailSettingsAsyncTask(getActivity(), settings, getText(R
                        .string.please_wait).toString(), "", isFinishAfterSnedVoicemailSetting);
                mVoicemailAsyncTask.execute();
            }
        }

        /**
         * Base for both voicemail tasks: shows a progress dialog while running, runs the subclass
         * hook only if the activity is not finishing, and frees the fragment's task slot when done
         * or cancelled.
         */
        private abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void> implements DialogInterface
                .OnDismissListener
        {
            private String mDescription;
            private String mTitle;
            ProgressDialog mProgressDialog;
            protected Activity mActivity;

            /**
             * Showing the dialog starts here in the constructor, before execute; the null check in
             * showProgressBar keeps onPreExecute from opening a second one.
             */
            public VoicemailAsyncTask(Activity activity, String title,
                                      String description)
            {
                mDescription = description;
                mTitle = title;
                updateHostActivity(activity);
            }

            /**
             * Subclass result hook, called on the main thread only when the host activity is not
             * finishing.
             */
            protected abstract void onPostExecute();

            protected abstract boolean isTaskCancellable();

            /**
             * Setting the activity also shows the dialog for it right away.
             */
            public void updateHostActivity(Activity activity)
            {
                mActivity = activity;
                setProgressDialogVisible(true);
            }

            /**
             * Hides the dialog and frees the task slot; subclasses that use mActivity must do so
             * before calling this, since it is cleared here.
             */
            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                setProgressDialogVisible(false);
                handleTaskFinished();
            }

            /**
             * Final so every subclass gets the dialog hidden and the slot freed; subclasses put
             * their work in the no-argument onPostExecute.
             */
            @Override
            protected final void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                setProgressDialogVisible(false);

                if (!mActivity.isFinishing())
                {
                    onPostExecute();
                }

                handleTaskFinished();
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // The tasks here pass "" as description, which is non-null, so this branch always
                // runs for them.
                if (mDescription != null)
                {
                    setProgressDialogVisible(true);
                }
            }

            /**
             * Nothing is shown or hidden while the activity is finishing.
             */
            private void setProgressDialogVisible(boolean visible)
            {
                if (!mActivity.isFinishing())
                {
                    if (visible)
                    {
                        showProgressBar();
                    } else
                    {
                        hideProgressBar();
                    }
                }
            }

            /**
             * The dialog is cancellable per isTaskCancellable, and cancelling it dismisses it,
             * which reaches onDismiss below.
             */
            private void showProgressBar()
            {
                if (mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialog.show(mActivity, mTitle, mDescription);
                    mProgressDialog.setCancelable(isTaskCancellable());
                    mProgressDialog.setOnDismissListener(this);
                }
            }

            /**
             * The reference is dropped even when the dialog was no longer showing, so a later show
             * creates a new one.
             */
            private void hideProgressBar()
            {
                if (mProgressDialog != null)
                {
                    if (mProgressDialog.isShowing())
                    {
                        dimmissProgressBar();
                    }
                    mProgressDialog = null;
                }
            }

            /**
             * dismiss throws IllegalArgumentException when the dialog's window is no longer
             * attached; that case is only logged.
             */
            private void dimmissProgressBar()
            {
                try
                {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e)
                {
                    Log.e("VoicemailAsyncTask ", e);
                }
            }

            /**
             * Any dismissal cancels the task, including one caused by hideProgressBar after the
             * task has already ended.
             */
            @Override
            public final void onDismiss(DialogInterface dialog)
            {
                cancel(true);
            }

            /**
             * Clears the fragment-wide slot so the next start call can run a new task.
             */
            private void handleTaskFinished()
            {
                mVoicemailAsyncTask = null;
                mActivity = null;
            }
        }

        /**
         * Fetches voicemail settings in the background and applies them to the checkbox and email
         * summary.
         */
        private class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask
        {
            private Voicemail.Settings mSettings;

            public RetrieveVoicemailSettingsAsyncTask(Activity activity, String title,
                                                      String description)
            {
                super(activity, title, description);
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // A null result is kept as is and reported in onPostExecute.
                mSettings = Voicemail.retrieveVoicemailSettings();
                return null;
            }

            @Override
            protected void onPostExecute()
            {
                // A null result means the load failed; only a toast is shown and the preferences
                // stay unchanged.
                Voicemail.Settings settings = mSettings;
                Log.d("MainVoicemailActivity retrieved settings : " + settings);
                if (settings == null)
                {
                    Toast.makeText(mActivity, R.string.voicemail_error_retrieving_settings, Toast.LENGTH_LONG)
                            .show();
                } else
                {
                    setVoicemailSettings(mSettings);
                }
            }

            @Override
            protected boolean isTaskCancellable()
            {
                return true;
            }
        }

        /**
         * Sends the settings built from the preferences and reports a failed send with a toast.
         */
        private class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask
        {
            private Voicemail.Settings mSettings;
            private boolean isFinishAfterSnedVoicemailSetting;
            private boolean mResult;

            public SendVoicemailSettingsAsyncTask(Activity activity, Voicemail.Settings settings, String title,
                                                  String description, boolean isFinishAfterSnedVoicemailSetting)
            {
                super(activity, title, description);
                mSettings = settings;
                this.isFinishAfterSnedVoicemailSetting = isFinishAfterSnedVoicemailSetting;
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // The boolean result is kept for onPostExecute, which runs on the main thread.
                mResult = Voicemail.sendVoicemailSettings(mSettings);
                return null;
            }

            @Override
            protected void onPostExecute()
            {
                if (!mResult)
                {
                    Toast.makeText(mActivity, R.string.voicemail_error_saving_settings, Toast.LENGTH_LONG)
                            .show();
                }

                // Cleared even after a failed send, so a retry needs another click or email
                // change.
                isChangeVoicemailSetting = false;

                if (isFinishAfterSnedVoicemailSetting)
                {
                    mActivity.finish();
                }
                // Re-applies the enable state to the email and greeting preferences after the
                // send.
                handleVoicemailEnable();
            }

            @Override
            protected boolean isTaskCancellable()
            {
                return true;
            }

            /**
             * Finishes the activity before super.onCancelled clears mActivity; reversing the two
             * lines would leave mActivity null here.
             */
            @Override
            protected void onCancelled()
            {
                mActivity.finish();
                super.onCancelled();
            }
        }

        /**
         * Builds settings from what the screen shows: the email comes from the summary and the
         * mode from the checkbox. Disabling also asks the greeting preference to delete the
         * recorded greeting file.
         */
        private Voicemail.Settings getVoicemailSettingsLocal()
        {
            Voicemail.Settings settings = new Voicemail.Settings();
            String email = findPreference("settings_key_voicemail_email").getSummary().toString();
            // The placeholder prompt means no email was set, so an empty string is sent.
            if (email.equals(getString(R.string.settings_key_voicemail_set_email)))
            {
                settings.email = "";
            } else
            {
                settings.email = email;
            }
            boolean enabled = ((CheckBoxPreference) findPreference("settings_key_voicemail_enable")).isChecked();
            // Enabled maps to mode "0" and disabled to "-1".
            settings.mode = (enabled == true ? "0" : "-1");

            if (!enabled)
            {//delete greeting file
                PreferenceGreetingVoicemail prefGreetingVoicemail = (PreferenceGreetingVoicemail) findPreference
                        ("settings_key_voicemail_record");
                prefGreetingVoicemail.greetingManager.sendDeleteFile();
            }

            return settings;
        }

        /**
         * Any mode other than "-1" counts as enabled; an empty email keeps the current summary.
         * settings.email must be non-null here.
         */
        private void setVoicemailSettings(Voicemail.Settings settings)
        {
            ((CheckBoxPreference) findPreference("settings_key_voicemail_enable")).setChecked(!settings.mode
                    .equals("-1"));
            if (!settings.email.isEmpty())
            {
                findPreference("settings_key_voicemail_email").setSummary(settings.email);
            }
            handleVoicemailEnable();
        }

        /**
         * The email and greeting preferences are editable only while voicemail is enabled.
         */
        private void handleVoicemailEnable()
        {
            CheckBoxPreference prefVoicemailEnable = (CheckBoxPreference) findPreference(
                    "settings_key_voicemail_enable");
            findPreference("settings_key_voicemail_email").setEnabled(prefVoicemailEnable.isChecked());
            findPreference("settings_key_voicemail_record").setEnabled(prefVoicemailEnable.isChecked());
        }

    }

    /**
     * Shows SIP account and call settings, each summary bound to its stored value.
     */
    public static class SipPreferences extends VippiePrefenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sip_preferences);
            setHasOptionsMenu(true);

            // The boolean variant is required here, since bindPreferenceSummaryToValue would read
            // this key as a string.
            bindPreferenceSummaryToValueBoolean(findPreference("settings_key_save_calllogs_to_file"));
            bindPreferenceSummaryToValue(findPreference("settings_key_user_name"));
            // Bound like the others, but the shared listener keeps its summary empty.
            bindPreferenceSummaryToValue(findPreference("settings_key_password"));
            bindPreferenceSummaryToValue(findPreference("settings_key_display_name"));
            bindPreferenceSummaryToValue(findPreference("settings_key_sip_server"));
            bindPreferenceSummaryToValue(findPreference("settings_key_sip_port"));
            bindPreferenceSummaryToValue(findPreference("settings_key_auth_user_name"));
            bindPreferenceSummaryToValue(findPreference("settings_key_outbound_proxy"));
            bindPreferenceSummaryToValue(findPreference("settings_key_transport"));
            bindPreferenceSummaryToValue(findPreference("settings_key_dtmf_mode"));
            bindPreferenceSummaryToValue(findPreference("settings_key_message_type"));
            bindPreferenceSummaryToValue(findPreference("settings_key_stun_server"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean finish = false;
            switch (item.getItemId())
            {
                // Up starts a new SettingsActivity instead of only leaving the fragment, and
                // reports the item as handled.
                case android.R.id.home:
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    finish = true;
                    break;
                default:
                    finish = super.onOptionsItemSelected(item);
                    break;
            }

            return finish;
        }
    }

    /**
     * Mirrors the account's upload-contacts flag in a checkbox and requests a contact sync
     * whenever it is clicked.
     */
    public static class ContactsSynchronizationPreferences extends VippiePrefenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.contact_sync_preferences);
            final CheckBoxPreference checkBoxContactsSyncEnable = (CheckBoxPreference) findPreference(
                    "settings_key_contact_sync_upload_enable");

            final AccountManager am = AccountManager.get(getActivity());
            final Account account = Authenticator.getAccount(getActivity());
            if (account != null)
            {
                // Read from the account's user data, so the flag stays with the account and not
                // with shared preferences.
                String syncEnable = am.getUserData(account, "contacts_sync_upload_contact_enable");

                // A missing or empty value counts as off; otherwise Boolean.valueOf accepts "true"
                // in any letter case.
                Boolean enabled = TextUtils.isEmpty(syncEnable) ? false : Boolean.valueOf(syncEnable);
                checkBoxContactsSyncEnable.setChecked(enabled);
            }

            checkBoxContactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // With no account the click toggles the box but nothing is saved or synced.
                    if (account == null)
                    {
                        return true;
                    }
                    // The checkbox has already toggled when this runs, so the new state is what is
                    // stored.
                    am.setUserData(account, "contacts_sync_upload_contact_enable", String
                            .valueOf(checkBoxContactsSyncEnable.isChecked()));

                    Bundle settingsBundle = new Bundle();
                    // Manual and expedited extras ask the sync framework to run the contacts sync
                    // now.
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY,
                            settingsBundle);
                    return true;
                }
            });

        }

    }

    /**
     * Shows video settings; the bitrate preference is enabled only while its enable checkbox is
     * checked, and a button opens the video codec list.
     */
    public static class ScreenVideoPreferences extends VippiePrefenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.screen_video_preferences);

            // Resolution, frame rate and bitrate are read as strings from default shared
            // preferences for their summaries.
            bindPreferenceSummaryToValue(findPreference("settings_key_video_resolution"));
            bindPreferenceSummaryToValue(findPreference("settings_key_video_frame_rate"));
            final Preference bitrate = findPreference("settings_key_video_bitrate");
            bindPreferenceSummaryToValue(bitrate);

            setHasOptionsMenu(true);

            final CheckBoxPreference bitrateEnabled = (CheckBoxPreference) findPreference(
                    "settings_key_video_bitrate_enabled");
            // Sets the initial enabled state; the listener below keeps it in step with later
            // changes.
            bitrate.setEnabled(bitrateEnabled.isChecked());
            bitrateEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Only Boolean values change the bitrate state; returning true stores the new
                    // value in every case.
                    if (newValue instanceof Boolean)
                    {
                        if ((Boolean) newValue == true)
                        {
                            bitrate.setEnabled(true);
                        } else
                        {
                            bitrate.setEnabled(false);
                        }
                    }
                    return true;
                }
            });

            // Opens CodecActivity for video codecs and reports the click as handled.
            Preference pref = (Preference) findPreference("settings_key_video_codecs");
            pref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {

                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            CodecActivity.startActivity(getActivity(), Codec.TYPE.VIDEO);
                            return true;
                        }
                    });

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean finish = false;
            switch (item.getItemId())
            {
                // Same as the SIP fragment: Up starts a new SettingsActivity and reports the item
                // as handled.
                case android.R.id.home:
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    finish = true;
                    break;
                default:
                    finish = super.onOptionsItemSelected(item);
                    break;
            }

            return finish;
        }
    }
}
