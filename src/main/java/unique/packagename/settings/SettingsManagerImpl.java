/*
 * Exposes the app's stored settings through the AndroidSettings interface as one shared instance,
 * backed by a single SettingsEditor opened on the current profile's settings file. getInstance
 * builds that instance lazily under a class lock from the application context. On the first build
 * it upgrades the stored settings version, which clears the push registration id when the stored
 * version is 1 or lower. Getters look up a key in the editor and turn it into a string, int,
 * boolean, Uri or parsed value; many of them return a fixed default when the lookup throws or
 * yields no setting, and a few return constants without reading storage. Setters write a key
 * through setSetting and commit only when it reports success. Tunnel getters index ';'-separated
 * lists by the current tunnel number, and private helpers place the ZRTP file inside an app
 * folder.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Keeps no copies of setting values: every getter goes back to mSettingsEditor on each call. A
 * value written and committed through getEditor() or a setter is therefore what the next getter
 * reads.
 */
public class SettingsManagerImpl implements AndroidSettings {

    /**
     * Application context captured at construction; it picks the profile file and supplies the
     * default ringtone paths in the ringtone getters.
     */
    private Context mContext = null;
    /**
     * Shared by every getter and setter of this instance. A different editor, for example after a
     * profile switch, is only picked up by a new instance created after release().
     */
    private SettingsEditor mSettingsEditor;

    /**
     * File name of the ZRTP configuration, created inside ZRTP_FOLDER by getZrtpConfigFile.
     */
    private static final String ZRTP_CFG = "vippie.zid";
    private static final String ZRTP_FOLDER = "zrtp";

    /**
     * INTERNAL SETTINGS VERSION NUMBER<br>
     * It is increased where there is any change in settings needed and manage from code, not lets for user<br>
     * Then SettingsManagerImpl.getInstance() compares last settings version number with actual and saves it if there is any difference<br>
     * <br>
     * CHANGELOG<br>
     * 1 - first internal settings version <br>
     * 2 - forced Push ID clean
     */
    public static final int SETTINGS_VERSION_CODE = 2;

    /**
     * getSecurityTransport hands out an ordinal of this enum, so the order of constants is part of
     * the returned value: ENC_NONE is 0, SRTP_OPTIONAL 1, SRTP_REQUIRED 2, ZRTP 3. Reordering or
     * inserting constants changes what callers receive.
     */
    public enum CallMEdiaSecurity {
        ENC_NONE,
        SRTP_OPTIONAL,
        SRTP_REQUIRED,
        ZRTP
    }

    /**
     * Read and written only while holding the SettingsManagerImpl class lock, in getInstance and
     * release.
     */
    private static SettingsManagerImpl instance = null;

    /**
     * Private so that instances come only from getInstance. The editor is bound to whatever
     * profile file SettingsProfileStorage reports at this moment.
     */
    private SettingsManagerImpl(Context ctx) {
        mContext = ctx;
        SettingsProfileStorage currentProfile = new SettingsProfileStorage();
        String filename = currentProfile.getCurrentProfileFilename(mContext);
        mSettingsEditor = new SettingsEditor(mContext, filename);
    }

    /**
     * Get a handle to the settings manager
     *
     * @return Single instance of this class
     */
    public static SettingsManagerImpl getInstance() {
        // The class lock makes the null check, the construction and the version upgrade one step,
        // so two threads cannot build two editors on the same file.
        synchronized (SettingsManagerImpl.class) {
            if (instance == null) {
                // create instance
                instance = new SettingsManagerImpl(VippieApplication.getContext());
                // Runs once per created instance, after the field is assigned and while the lock
                // is still held, so other callers wait until the stored version is current.
                instance.checkVersionChange();
            }
            return instance;
        }
    }

    /**
     * After this, the next getInstance builds a new instance: it re-reads the current profile
     * filename and runs the version check again. References obtained earlier keep pointing at the
     * old instance and its editor.
     */
    public static void release() {
        synchronized (SettingsManagerImpl.class) {
            instance = null;
        }
    }

    /**
     * @return the user name, e-mail of the registered user.
     */
    @Override
    public String getUserName() {
        // The empty string stands only when the lookup throws, for example when get returns no
        // setting and getValue is called on null; a stored empty value is returned unchanged.
        String userName = "";
        try {
            userName = mSettingsEditor.get("settings_key_user_name").getValue();
        } catch (Exception e) {
        }
        return userName;
    }

    /**
     * @return the password of the registered user.
     */
    @Override
    public String getPassword() {
        String pass = "";
        try {
            pass = mSettingsEditor.get("settings_key_password").getValue();
        } catch (Exception e) {
        }
        return pass;
    }

    /**
     * @return the name for caller ID.
     */
    @Override
    public String getDisplayName() {
        String displayName = "";
        try {
            displayName = mSettingsEditor.get("settings_key_display_name").getValue();
        } catch (Exception e) {
        }
        return displayName;
    }

    /**
     * @return the sip server.
     */
    @Override
    public String getSipServer() {
        String server = "";
        try {
            server = mSettingsEditor.get("settings_key_sip_server").getValue();
        } catch (Exception e) {
        }
        return server;
    }

    /**
     * @return the sip port.
     */
    @Override
    public int getSipPort() {
        // Unlike the guarded getters, nothing catches here, so a missing setting or a failing
        // conversion reaches the caller as an exception.
        return mSettingsEditor.get("settings_key_sip_port").getValueInt();
    }

    /**
     * @return true if call logs are saved to files.
     */
    @Override
    public boolean isSaveToLogsEnable() {
        // Unguarded in the same way as getSipPort.
        return mSettingsEditor.get("settings_key_save_calllogs_to_file").getValueBoolean();
    }

    /**
     * checks current internal settings version number and compares with actual
     */
    private void checkVersionChange() {
        // A missing or unreadable version key reads as 0, so fresh storage runs the full upgrade
        // from 0 to SETTINGS_VERSION_CODE.
        int fromVersion = getSettingsVersion();
        // A stored version equal to or above the current code is left as it is; there is no
        // downgrade path.
        if (fromVersion < SETTINGS_VERSION_CODE) {
            applySettingsUpgrade(fromVersion, SETTINGS_VERSION_CODE);
        }
    }

    /**
     * method which applies actions to be done for specified change of versions
     *
     * @param fromVersion
     * @param toVersion
     */
    private void applySettingsUpgrade(int fromVersion, int toVersion) {
        Log.d(String.format("SettingsManagerImpl settings version update from %d to %d ", fromVersion, toVersion));
        // Example: a stored version of 0 or 1 with a target of 2 enters this branch and blanks the
        // push registration id. A stored 2 never reaches this method.
        if (fromVersion <= 1 && toVersion > 1) {
            Log.d("SettingsManagerImpl settings version update 1->2: clearing push registration id");
            // Only changes the value in the editor; it is persisted by the commit in
            // setActualSettingsVersion below.
            mSettingsEditor.get("settings_key_push_reg_id").setValue("");
        }
        if (fromVersion <= 2 && toVersion > 2) {
            Log.d("SettingsManagerImpl settings version update 2->3");
        }
        // Must run after every upgrade step, because its commit is what saves both the new version
        // number and any value changed above.
        setActualSettingsVersion();
    }

    /**
     * returns current version of internal settings
     *
     * @return settings version number
     */
    @Override
    public int getSettingsVersion() {
        int intValue = 0;
        try {
            intValue = mSettingsEditor.get("settings_key_version_code").getValueInt();
        } catch (Exception e) {
            // Do nothing
        }

        return intValue;
    }

    /**
     * sets current version of internal settings to actual
     */
    private void setActualSettingsVersion() {
        try {
            // If this throws, the version is not committed and the error is logged. The next fresh
            // instance then sees the old version and repeats the upgrade.
            mSettingsEditor.get("settings_key_version_code").setValue(SETTINGS_VERSION_CODE);
            mSettingsEditor.commit();
        } catch (Exception e) {
            Log.e("Error on setting Settings Version", e);
        }
    }

    @Override
    public boolean isSipPresencePublishEnabled() {
        // Starts at 2 so that a failed lookup, which is logged as a warning, still reports
        // publishing as enabled.
        int intValue = 2;
        try {
            intValue = mSettingsEditor.get("settings_key_sip_presence_publish_method").getValueInt();

        } catch (Exception e) {
            Log.w(e);
        }

        // Only the stored value 2 means enabled; any other method number, such as 0 or 1, returns
        // false.
        return intValue == 2;
    }

    @Override
    public String getAuthUserName() {
        String authname = "";
        try {
            authname = mSettingsEditor.get("settings_key_auth_user_name").getValue();
        } catch (Exception e) {
        }
        return authname;
    }

    @Override
    public String getUserDid() {
        // Always null; no setting is read.
        return null;
    }

    /**
     * @return the outbound proxy.
     */
    @Override
    public String getOutboundProxy() {
        String proxy = "";
        try {
            proxy = mSettingsEditor.get("settings_key_outbound_proxy").getValue();

        } catch (Exception e) {
        }
        return proxy;
    }

    @Override
    public String getLogSenderEmail() {
        // get can return null for an unknown key, and the explicit null check here turns that into
        // an empty string instead of an exception.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_log_sender_email");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public void saveLogSenderEmail(String email) {
        // The commit runs only when setSetting reports that the value was stored; on failure
        // nothing is committed and only a warning is logged.
        if (mSettingsEditor.setSetting("settings_key_log_sender_email", email)) {
            mSettingsEditor.commit();
            Log.v(String.format("LogSenderEmail changed to: %s", email));
        } else {
            Log.w("Couldn't save LogSenderEmail value in settings");
        }
    }

    @Override
    public int getStunMode() {
        // Falls back to 1 when the lookup or the int conversion throws.
        int stun;
        try {
            stun = mSettingsEditor.get("settings_key_stun_mode").getValueInt();
        } catch (Exception e) {
            stun = 1;
        }
        return stun;
    }

    /**
     * FIXME: To get stun
     */
    @Override
    public String getStunServer() {
        // Returns an empty string without reading storage.
        return "";
    }

    @Override
    public boolean isIceEnabled() {
        // Constant true; no setting is read.
        return true;
    }

    @Override
    public boolean isTurnEnabled() {
        // Defaults to false when the lookup throws.
        boolean enabledTurn = false;
        try {
            enabledTurn = mSettingsEditor.get("settings_key_enabled_turn").getValueBoolean();
        } catch (Exception e) {
        }
        return enabledTurn;
    }

    @Override
    public String getTurnServer() {
        String server = "";
        try {
            server = mSettingsEditor.get("settings_key_turn_server").getValue();
        } catch (Exception e) {
        }
        return server;
    }

    @Override
    public String getTurnRealm() {
        // The fallback realm stands only when the lookup throws; a stored value, even an empty
        // one, replaces it.
        String realm = "VoipTurn";
        try {
            realm = mSettingsEditor.get("settings_key_turn_realm").getValue();
        } catch (Exception e) {
        }
        return realm;
    }

    @Override
    public String getTurnUsername() {
        // The fallback is kept only when the lookup throws; as with the realm, any stored value
        // wins.
        String username = "test";
        try {
            username = mSettingsEditor.get("settings_key_turn_username").getValue();
        } catch (Exception e) {
        }
        return username;
    }

    @Override
    public String getTurnPassword() {
        // Same rule as the TURN username: the initial value survives only a thrown lookup.
        String password = "1234";
        try {
            password = mSettingsEditor.get("settings_key_turn_password").getValue();
        } catch (Exception e) {
        }
        return password;
    }

    @Override
    public boolean getAllowContactRewrite() {
        // Default value is false
        boolean allow = false;
        try {
            allow = mSettingsEditor.get("settings_key_allow_contact_rewrite").getValueBoolean();
        } catch (Exception e) {
        }

        return allow;
    }

    @Override
    public int getTunnelLocalPort() {
        // Example: stored "5000;5001" with current tunnel 1 splits to ["5000","5001"] and yields
        // 5001. An index past the end, a non-numeric entry or a missing setting all land in the
        // catch and return 1305.
        int localPort = 1305;
        try {
            String ports = mSettingsEditor.get("settings_key_sip_tunnel_port").getValue();
            // getCurrentTunnelNr chooses the entry, so every tunnel list must keep its entries in
            // the same order for a given tunnel number.
            localPort = Integer.parseInt(ports.split(";")[getCurrentTunnelNr()]);
        } catch (Exception e) {
        }
        return localPort;
    }

    @Override
    public int getTunnelRemotePort() {
        // Same ';'-list lookup as getTunnelLocalPort, with 6060 returned on any failure.
        int remotePort = 6060;
        try {
            String ports = mSettingsEditor.get("settings_key_sip_tunnel_remote_port").getValue();
            remotePort = Integer.parseInt(ports.split(";")[getCurrentTunnelNr()]);
        } catch (Exception e) {
        }
        return remotePort;
    }

    @Override
    public String getTunnelLocalIp() {
        // Entries are returned as strings without parsing, so only a missing setting or an
        // out-of-range index reaches the fallback.
        String localIp = "tunnel.example";
        try {
            String ips = mSettingsEditor.get("settings_key_sip_tunnel_local_id").getValue();
            localIp = ips.split(";")[getCurrentTunnelNr()];
        } catch (Exception e) {
        }
        return localIp;
    }

    @Override
    public String getTunnelRemoteIp() {
        // Same as getTunnelLocalIp but over the remote list.
        String remoteIp = "tunnel.example";
        try {
            String ips = mSettingsEditor.get("settings_key_sip_tunnel_remote_ip").getValue();
            remoteIp = ips.split(";")[getCurrentTunnelNr()];
        } catch (Exception e) {
        }
        return remoteIp;
    }

    @Override
    public int getCurrentTunnelNr() {
        // Defaults to 0, the first entry of every ';'-separated tunnel list, when the lookup
        // throws.
        int tunnelNr = 0;
        try {
            tunnelNr = mSettingsEditor.get("settings_key_tunnel_current").getValueInt();
        } catch (Exception e) {
        }
        return tunnelNr;
    }

    @Override
    public String getTunnelID() {
        String tunnelId = "";
        try {
            String tunnels = mSettingsEditor.get("settings_key_tunnel_ids").getValue();
            // An empty stored list splits to [""], so tunnel 0 yields "" and any higher tunnel
            // number reaches the catch and also returns "".
            tunnelId = tunnels.split(";")[getCurrentTunnelNr()];
        } catch (Exception e) {
        }
        return tunnelId;
    }

    @Override
    public void useOtherTunnelNextTime() {
        String next_settings_key = "settings_key_tunnel_use_next";
        // Sets the flag and commits it at once. There is no null check or catch, so a missing
        // setting throws to the caller.
        mSettingsEditor.get(next_settings_key).setValue(true);
        mSettingsEditor.commit();
    }

    /**
     * @return the call mode.
     */
    @Override
    public int getCallMode() {
        // Defaults to 0 when the lookup throws.
        int callMode = 0;
        try {
            callMode = mSettingsEditor.get("settings_key_default_call").getValueInt();
        } catch (Exception e) {
        }
        return callMode;
    }

    /**
     * @return 2 for front camera (the default), 1 for back camera.
     */
    @Override
    public int getVideoCamera() {
        // Starts true, so a failed lookup selects the front camera code.
        boolean fCamera = true;
        try {
            fCamera = mSettingsEditor.get("settings_key_video_front_camera").getValueBoolean();
        } catch (Exception e) {
        }
        // Maps the stored flag to camera codes: true gives 2, false gives 1.
        return fCamera ? 2 : 1;
    }

    @Override
    public boolean isVideoTabletFixEnabled() {
        // Defaults to false when the lookup throws.
        boolean fCamera = false;
        try {
            fCamera = mSettingsEditor.get("settings_key_video_tablet_fix").getValueBoolean();
        } catch (Exception e) {
        }
        return fCamera;
    }

    @Override
    public boolean isPreviewHorizontalFixEnabled() {
        // Defaults to false when the lookup throws.
        boolean fCamera = false;
        try {
            fCamera = mSettingsEditor.get("settings_key_video_preview_horizontal_flip_fix").getValueBoolean();
        } catch (Exception e) {
        }
        return fCamera;
    }

    @Override
    public int getAudioBPS() {
        // The enabling flag has no null check, and only NumberFormatException is caught below, so
        // a missing setting throws to the caller.
        SettingsEditor.Setting useSetting = mSettingsEditor.get("settings_key_audio_bitrate_enabled");
        if (useSetting.getValueBoolean()) {
            int intValue;
            String value = mSettingsEditor.get("settings_key_audio_bitrate").getValue();

            try {
                // Example: "64000" gives 64000; "abc" or an empty string logs an error and gives
                // 0. 0 is also what the disabled branch returns.
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                intValue = 0;
                Log.e("Wrong audio bitrate setting: " + value);
            }

            return intValue;
        } else {
            return 0;
        }
    }

    @Override
    public int getVideoBPS() {
        // Same gating and parsing as getAudioBPS, over the video keys.
        SettingsEditor.Setting useSetting = mSettingsEditor.get("settings_key_video_bitrate_enabled");
        if (useSetting.getValueBoolean()) {
            int intValue;
            String value = mSettingsEditor.get("settings_key_video_bitrate").getValue();

            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                intValue = 0;
                Log.e("Wrong video bitrate setting: " + value);
            }

            return intValue;
        } else {
            return 0;
        }
    }

    @Override
    public Settings.VideoSize getVideoSize() {
        int videoWidth = 0, videoHeight = 0;

        String value = mSettingsEditor.get("settings_key_video_resolution").getValue();
        // The regex treats any run of spaces and 'x' characters as one separator: "640x480" and
        // "640 x 480" both split into ["640","480"].
        String[] sizeFormated = value.split("[ x]+"); // "x" or space, possibly
        // repeated

        if (sizeFormated.length == 2) {
            try {
                videoWidth = Integer.parseInt(sizeFormated[0]);
                videoHeight = Integer.parseInt(sizeFormated[1]);
            } catch (NumberFormatException e) {
                // If the width parsed but the height failed, the width is reset here; the height
                // was never assigned. Either way the result is 0x0.
                videoWidth = 0;
                Log.e("Wrong video resolution setting: " + value);
            }
        }

        return new Settings.VideoSize(videoWidth, videoHeight);
    }

    @Override
    public int getVideoFPS() {
        int cameraFps = 0;

        // No null check on the setting; a missing key throws before the parse.
        String value = mSettingsEditor.get("settings_key_video_frame_rate").getValue();

        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so an unset
            // value logs an error and returns 0.
            cameraFps = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            cameraFps = 0;
            Log.e("Wrong camera fps setting: " + value);
        }

        return cameraFps;
    }

    @Override
    public boolean isLowDataUsageEnabled() {
        // Defaults to false when the lookup throws.
        boolean isLowDataUsage = false;
        try {
            isLowDataUsage = mSettingsEditor.get("settings_low_data_usage_enabled").getValueBoolean();
        } catch (Exception e) {
        }

        return isLowDataUsage;
    }

    @Override
    public boolean isSaveIncomingMediaEnabled() {
        // Defaults to true, so incoming media is saved when the lookup throws.
        boolean saveIncomingMedia = true;
        try {
            saveIncomingMedia = mSettingsEditor.get("settings_key_save_media").getValueBoolean();
        } catch (Exception e) {
        }

        return saveIncomingMedia;
    }

    /**
     * @return the path to ringtone that is set by user.
     */
    @Override
    public Uri getRingtoneUri() {
        String ringTonePath = "";
        try {
            ringTonePath = mSettingsEditor.get("settings_key_ringtone").getValue();
        } catch (Exception e) {
            // The default ringtone is used only when the lookup throws; a stored empty string is
            // not replaced and becomes a null Uri in parsePath.
            ringTonePath = SettingsEditor.getDefaultRingtone(mContext);
        }
        return parsePath(ringTonePath);
    }

    /**
     * @return the path to sms ringtone that is set by user.
     */
    @Override
    public Uri getSmsRingtoneUri() {
        String ringTonePath = "";
        try {
            ringTonePath = mSettingsEditor.get("settings_sms_key_ringtone").getValue();
        } catch (Exception e) {
            // Same rule as getRingtoneUri, with the SMS default ringtone as fallback.
            ringTonePath = SettingsEditor.getDefaultRingtoneSMS(mContext);
        }
        return parsePath(ringTonePath);
    }

    /**
     * @return true if sound will be played on pressing buttons in dialer.
     */
    @Override
    public boolean isDialpadButtonsToneEnabled() {
        // Defaults to true when the lookup throws.
        boolean keyTone = true;
        try {
            keyTone = mSettingsEditor.get("settings_key_keytones").getValueBoolean();
        } catch (Exception e) {
        }
        return keyTone; // when keyTones are enabled return true;
    }

    /**
     * @return true if vibration on button click will be enable.
     */
    @Override
    public boolean isButtonsVibrationEnabled() {
        // Defaults to true when the lookup throws.
        boolean vibration = true;
        try {
            vibration = mSettingsEditor.get("settings_key_vibration").getValueBoolean();
        } catch (Exception e) {
        }
        return vibration;

    }

    /**
     * @return true if use bluetooth.
     */
    @Override
    public boolean isBluetoothEnable() {
        // Defaults to false when the lookup throws.
        boolean bluetooth = false;
        try {
            bluetooth = mSettingsEditor.get("settings_key_bluetooth").getValueBoolean();
        } catch (Exception e) {
        }
        return bluetooth;
    }

    /**
     * @return the size of echo cancellation tail.
     */
    @Override
    public int getEchoCancellationTail() {
        // Starts true, so a failed lookup still enables echo cancellation.
        boolean echocancellation = true;
        try {
            echocancellation = mSettingsEditor.get("settings_key_ec").getValueBoolean();
        } catch (Exception e) {
        }
        // Example: enabled gives getECTail(), currently 200; disabled gives 0.
        return echocancellation ? getECTail() : 0;
    }

    /**
     * @return the phone number for voice mail or empty string when it is not set.
     */
    @Override
    public String getVoiceMailNumber() {
        // Defaults to an empty string when the lookup throws.
        String voiceMailNumber = "";
        try {
            voiceMailNumber = mSettingsEditor.get("settings_key_voice").getValue();
        } catch (Exception e) {
        }
        return voiceMailNumber;

    }

    /**
     * @return the prefered SIP transport protocol
     */
    @Override
    public int getTransport() {
        int transport = 0;
        try {
            // Reads no stored setting: the value always comes from the library's mode for "TLS".
            // If it does not parse as an int, the result is 0.
            transport = Integer.parseInt(Settings.Transport.getMode("TLS"));

        } catch (Exception e) {
        }
        return transport;

    }

    /**
     * @return the ordinal of the media security mode
     */
    @Override
    public int getSecurityTransport() {

        // Always 1, the ordinal of SRTP_OPTIONAL; no stored setting is consulted.
        return CallMEdiaSecurity.SRTP_OPTIONAL.ordinal();

    }

    /**
     * @return the prefered Message Media Type, like ( text/plain or wav )
     */
    @Override
    public int getMessageType() {
        // Defaults to 0 when the lookup throws.
        int messageType = 0;
        try {
            messageType = mSettingsEditor.get("settings_key_message_type").getValueInt();
        } catch (Exception e) {
        }
        return messageType;
    }

    @Override
    public int getNativeCallMode() {
        // Defaults to 0 when the lookup throws.
        int callMode = 0;
        try {
            callMode = mSettingsEditor.get("settings_key_native_call_mode").getValueInt();
        } catch (Exception e) {
        }
        return callMode;
    }

    @Override
    public boolean useNativeCallLog() {
        // Defaults to true when the lookup throws.
        boolean nativeCallLog = true;
        try {
            nativeCallLog = mSettingsEditor.get("settings_key_native_calllog").getValueBoolean();
        } catch (Exception e) {
        }
        return nativeCallLog;
    }

    @Override
    public boolean autoStartSipManager() {
        // Defaults to true when the lookup throws.
        boolean startAuto = true;
        try {
            startAuto = mSettingsEditor.get("settings_key_service_auto_start").getValueBoolean();
        } catch (Exception e) {
        }
        return startAuto;
    }

    @Override
    public boolean isVideoEnabled() {
        // Constant true; no setting is read.
        return true;
    }

    @Override
    public int getDtmfMode() {
        // Falls back to 0 when the lookup or the int conversion throws.
        int dtmfMode;
        try {
            dtmfMode = mSettingsEditor.get("settings_key_dtmf_mode").getValueInt();
        } catch (Exception e) {
            dtmfMode = 0;
        }
        return dtmfMode;
    }

    /**
     * Turns a stored empty path into a null Uri, so callers must treat null as "no ringtone set".
     * A null string would throw here rather than map to null.
     */
    private Uri parsePath(String pathString) {
        // Empty string means no Uri
        return pathString.equals("") ? null : Uri.parse(pathString);
    }

    /**
     * Used only by getEchoCancellationTail when echo cancellation is on.
     */
    private int getECTail() {
        // Fixed echo cancellation tail
        return 200;
    }

    @Override
    public SettingsEditor getEditor() {
        // The same editor every getter reads. Changes made through it are visible here but must be
        // committed by the caller to persist.
        return mSettingsEditor;
    }

    @Override
    public boolean getWasRegistered() {
        // A missing setting reads as false, not registered.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_was_registered");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public void setWasRegistered(boolean wasRegistered) {
        // Commits and logs only when setSetting succeeds.
        if (mSettingsEditor.setSetting("settings_key_was_registered", wasRegistered)) {
            mSettingsEditor.commit();
            Log.v(String.format("wasRegistered changed to: %b", wasRegistered));
        } else {
            Log.w("Couldn't save wasRegistered value in settings");
        }
    }

    public String getCallthruNumber() {
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_callthru_number");
        return setting.getValue();
    }

    @Override
    public String getLastNumberFromDialpad() {
        // No null check, so a missing setting throws to the caller.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_last_number_from_dialpad");
        return setting.getValue();
    }

    @Override
    public void setLastNumberFromDialpad(String tonumber) {
        // Commits only on success and logs nothing either way.
        if (mSettingsEditor.setSetting("settings_key_last_number_from_dialpad", tonumber))
            mSettingsEditor.commit();
    }

    /**
     * Always passes defaultInCache true, so the file sits under the cache directory. If no folder
     * is available, new File(null, name) yields the bare relative name.
     */
    @Override
    public File getZrtpConfigFile(Context context) {
        return new File(getSubFolder(context, ZRTP_FOLDER, true), ZRTP_CFG);
    }

    /**
     * Returns null when getStorageFolder found no writable folder; otherwise it creates the
     * subfolder if needed.
     */
    private static File getSubFolder(Context context, String folder, boolean defaultInCache) {
        File appFolder = getStorageFolder(context, defaultInCache);
        File result = null;
        if (appFolder != null) {
            result = new File(appFolder.getAbsoluteFile() + File.separator + folder);
            // The mkdirs result is ignored: it is false both when the folder already exists and
            // when creation fails.
            result.mkdirs();
        }
        return result;
    }

    private static File getStorageFolder(Context context, boolean defaultInCache) {
        // External storage is tried first, but it is swapped for the cache directory when it is
        // not writable or when defaultInCache is set.
        File f = Environment.getExternalStorageDirectory();
        if (!f.canWrite() || defaultInCache) {
            f = context.getCacheDir();
        }
        File result = null;
        // The result stays null when the chosen directory is not writable; the "Vippie" folder is
        // created under it only when it is.
        if (f.canWrite()) {
            result = new File(f.getAbsolutePath() + File.separator + "Vippie");
            if (!result.exists()) {
                result.mkdirs();
                Log.d("SettingManagerImpl " + "Create directory " + result.getAbsolutePath());
            }
        }
        return result;
    }


    @Override
    public String getCoutryCode() {

        // Defaults to an empty string when the lookup throws.
        String res = "";
        try {
            res = mSettingsEditor.get("settings_key_country_code").getValue();
        } catch (Exception e) {
        }

        return res;
    }

    @Override
    public String getCoutryIso() {
        // Defaults to an empty string when the lookup throws.
        String res = "";
        try {
            res = mSettingsEditor.get("settings_key_country_iso").getValue();
        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public boolean isFirstAvatarCheck() {
        try {
            return mSettingsEditor.get("first_avatar_check").getValueBoolean();
        } catch (Exception e) {
            // Any exception, including a missing setting, returns the editor's declared default
            // instead.
            return SettingsEditor.DEFAULT_FIRST_AVATAR_CHECK;
        }
    }

    @Override
    public String getMSISDN() {
        String res = "";
        try {
            // Reads the same key as getUserName, so both return the same stored value.
            res = mSettingsEditor.get("settings_key_user_name").getValue();
        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public String getMSISDNPrefix() {
        String res = "";
        try {
            // Defaults to an empty string when the lookup throws.
            res = mSettingsEditor.get("own_msisdn_prefix").getValue();
        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public String getSipInstance() {
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_sip_instance");
        if (setting != null) {
            return setting.getValue();
        } else {
            // Unlike most string getters here, a missing setting gives null rather than an empty
            // string.
            return null;
        }
    }

    @Override
    public void setSipInstance(final String value) {
        if (mSettingsEditor.setSetting("settings_key_sip_instance", value)) {
            mSettingsEditor.commit();
            Log.v("Stored sip-instance");
        } else {
            Log.w("Couldn't store sip-instance");
        }
    }

    @Override
    public int getRegId() {
        // A missing setting gives 0.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_reg_id");
        if (setting != null) {
            return setting.getValueInt();
        } else {
            return 0;
        }
    }

    @Override
    public void setRegId(final int value) {
        if (mSettingsEditor.setSetting("settings_key_reg_id", value)) {
            mSettingsEditor.commit();
            Log.v("Stored reg-id");
        } else {
            Log.w("Couldn't store reg-id");
        }
    }

    @Override
    public void setVoicemailSendEmail(String value) {
        // Commits and logs only when setSetting succeeds.
        if (mSettingsEditor.setSetting("settings_voicemail_attachment_email", value)) {
            mSettingsEditor.commit();
            Log.v("Stored voicemail send email");
        } else {
            Log.w("Couldn't store voicemail send email");
        }
    }

    @Override
    public String getVoicemailSendEmail() {
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_voicemail_attachment_email");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public boolean wasVoicemailAttachmentEmailChecked() {
        // A missing setting reads as false.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_voicemail_attachment_email_checked");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public void setVoicemailAttachmentEmailChecked(boolean isEmailActivated) {
        if (mSettingsEditor.setSetting("settings_voicemail_attachment_email_checked", isEmailActivated)) {
            mSettingsEditor.commit();
            Log.v("Stored was voicemail mail checked as" + isEmailActivated);
        } else {
            Log.w("Couldn't store voicemail mail checked as" + isEmailActivated);
        }
    }

    @Override
    public void setWasSmsSent(Boolean value) {
        // Unboxes the argument, so passing null throws before anything is stored.
        if (mSettingsEditor.setSetting("settings_key_was_sms_send", value.booleanValue())) {
            mSettingsEditor.commit();
            Log.v("Stored was sms sent as" + value);
        } else {
            Log.w("Couldn't store sms sent as" + value);
        }
    }

    @Override
    public Boolean getWasSmsSent() {
        // Returned as a boxed Boolean; a missing setting gives false, never null.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_was_sms_send");
        if (setting != null) {
            return setting.getValueBoolean();
        } else
            return false;
    }

    @Override
    public Boolean isPushNotificationEnabled() {
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_push_notifications");
        if (setting != null) {
            // Both conditions are needed: the stored flag must be on and the platform API level at
            // least 8.
            return setting.getValueBoolean() && VersionManager.getApiLevel() >= 8;
        } else
            return false;
    }

    @Override
    public Boolean isPopUpNotificationEnabled() {
        // A missing setting gives false.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_pop_up_notifications");
        if (setting != null) {
            return setting.getValueBoolean();
        } else
            return false;
    }


    @Override
    public String getRegistrationNumber() {

        // A missing setting gives an empty string.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_registration_username");
        if (setting != null) {
            return setting.getValue();
        } else {
            return "";
        }
    }

    @Override
    public void setRegistrationNumber(String userName) {
        if (mSettingsEditor.setSetting("settings_key_registration_username", userName)) {
            mSettingsEditor.commit();
            Log.v("Stored registration number");
        } else {
            Log.w("Couldn't store registration number");
        }
    }

    @Override
    public boolean isVippieRingtoneOn() {
        // A missing setting reads as off.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_use_vippie_ringtone");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public boolean isVippieSmsRingtoneOn() {
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_use_vippie_sms_ring");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public boolean isForcingRegServerEnabled() {
        // A missing setting reads as off.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_disable_auto_server");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public boolean isForceCallServerEnabled() {
        // A missing setting reads as off.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_force_custom_server");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public boolean wasIntroShowed() {
        // A missing setting reads as not shown.
        SettingsEditor.Setting setting = mSettingsEditor.get("was_intro");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return false;
        }
    }

    @Override
    public void setVoicemailEnabled(boolean value) {
        if (mSettingsEditor.setSetting("settings_voicemail_enabled", value)) {
            mSettingsEditor.commit();
            Log.v("Saved voicemail enabled");
        } else {
            Log.w("Couldn't save voicemail enabled");
        }
    }

    @Override
    public boolean getVoicemailEnabled() {
        // Unlike the other flags here, a missing setting reads as enabled.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_voicemail_enabled");
        if (setting != null) {
            return setting.getValueBoolean();
        } else {
            return true;
        }
    }

    @Override
    public boolean isActivated() {
        // No null check, so a missing setting throws to the caller.
        SettingsEditor.Setting setting = mSettingsEditor.get("activated");
        return setting.getValueBoolean();

    }

    @Override
    public boolean isTurnFromApiDisabled() {
        // No null check, so a missing setting throws to the caller.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_turn_from_api_disabled");
        return setting.getValueBoolean();
    }

    @Override
    public boolean isTurnForced() {
        // No null check, so a missing setting throws to the caller.
        return mSettingsEditor.get("settings_key_forced_turn").getValueBoolean();
    }

    @Override
    public void setSipServer(String value) {
        // Commits only on success; getRegisterUri reads this value back through getSipServer.
        if (mSettingsEditor.setSetting("settings_key_sip_server", value)) {
            mSettingsEditor.commit();
            Log.v("Stored sip server");
        } else {
            Log.w("Couldn't store sip server");
        }
    }

    @Override
    public SipUri getRegisterUri() {
        String username = getUserName();
        String server = getSipServer();
        int port = getSipPort();
        String displayName = getDisplayName();

        // The port is appended only when it differs from 5060: 5060 gives "host", while 5080 gives
        // "host:5080". A failing getSipPort throws out of this method.
        String hostname = port == 5060 ? server : server + ":" + port;
        return new SipUri(username, hostname, displayName, "");
    }

    @Override
    public void setRegisterIconShow(boolean isShow) {
        // Commits and logs only when setSetting succeeds.
        if (mSettingsEditor.setSetting("settings_key_show_registration_icon", isShow)) {
            mSettingsEditor.commit();
            Log.v("Register icon visibility set");
        } else {
            Log.w("Couldn't save register icon visibility");
        }
    }

    @Override
    public boolean hasReferred() {
        // No null check, so a missing setting throws to the caller.
        return mSettingsEditor.get("has_referred").getValueBoolean();
    }

    @Override
    public void setReferred() {
        // The result of setSetting is ignored and the commit always runs.
        mSettingsEditor.setSetting("has_referred", true);
        mSettingsEditor.commit();
    }

    @Override
    public boolean getRegisterIconShow() {
        // No null check, so a missing setting throws to the caller.
        SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_show_registration_icon");
        return setting.getValueBoolean();
    }

    @Override
    public String getWebApiUrl() {
        // No null check, so a missing setting throws to the caller.
        return mSettingsEditor.get("web_server_url").getValue();
    }

    @Override
    public String getProvisioningUrl() {
        return mSettingsEditor.get("provisioning_server_url").getValue();
    }

    @Override
    public String getRegionIso() {
        return mSettingsEditor.get("region_iso").getValue();
    }

    @Override
    public boolean enableConversationTones() {
        return mSettingsEditor.get("custom_notifications_conversation_tones").getValueBoolean();
    }

    /**
     * @return the stored photo type, or the default one when the stored index is out of range.
     */
    @Override
    public AppImageLoader.TypePhoto getTypePhoto() {
        // The stored value is the ordinal written by setTypePhoto, so reordering TypePhoto changes
        // what stored indexes mean.
        final int type = mSettingsEditor.get("type_photo").getValueInt();
        final AppImageLoader.TypePhoto[] values = AppImageLoader.TypePhoto.values();
        // Example: a stored -1, or any index equal to or above values().length, falls back to the
        // default photo type.
        if (values.length > type && type >= 0) {
            return values[type];
        } else {
            return VersionManager.TYPE_PHOTO;
        }
    }

    @Override
    public void setTypePhoto(AppImageLoader.TypePhoto typePhoto) {
        // Stores the ordinal that getTypePhoto maps back. The result of setSetting is ignored and
        // the commit always runs.
        mSettingsEditor.setSetting("type_photo", typePhoto.ordinal());
        mSettingsEditor.commit();
    }

    @Override
    public boolean isCallThruEnabled() {
        // Constant false; the value saved by setCallThruEnabled is not read here.
        return false;
    }

    @Override
    public void setCallThruEnabled(boolean value) {
        if (mSettingsEditor.setSetting("settings_key_callthru_enabled", value)) {
            mSettingsEditor.commit();
            Log.v("Saved ThruEnabled enabled");
        } else {
            Log.w("Couldn't save ThruEnabled enabled");
        }
    }

    @Override
    public boolean isReadReceiptsEnabled() {
        // Defaults to true when the lookup throws.
        boolean readReceiptsEnabled = true;
        try {
            readReceiptsEnabled = mSettingsEditor.get("settings_read_receipts_enabled").getValueBoolean();
        } catch (Exception e) {
        }

        return readReceiptsEnabled;
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadImageAutomatically() {
        // The stored string is parsed with nothing around it, so a missing setting or a
        // non-numeric value throws to the caller. The parsed index is handed to getTypeByIndex.
        final AutoDownloadPreference.Type type = AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_images").getValue()));
        return type;
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadVideoAutomatically() {
        // Same parsing and rules as hasDownloadImageAutomatically, over the video key.
        final AutoDownloadPreference.Type type = AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_videos").getValue()));
        return type;
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadAudioAutomatically() {
        // Same parsing and rules as hasDownloadImageAutomatically, over the audio key.
        final AutoDownloadPreference.Type type = AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_audio").getValue()));
        return type;
    }

    @Override
    public AutoDownloadPreference.Type hasDownloadFileAutomatically() {
        // Same parsing and rules as hasDownloadImageAutomatically, over the documents key.
        final AutoDownloadPreference.Type type = AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_documents").getValue()));
        return type;
    }
}
