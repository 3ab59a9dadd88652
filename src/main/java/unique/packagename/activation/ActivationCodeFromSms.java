/*
 * Pulls a numeric activation code out of an SMS text and keeps it, plus the input mode, in app
 * settings. getActivationCode is the path for live messages: it parses the text, then compares an
 * MD5 of the whole body with the last one stored, so the same SMS yields its code only once.
 * readActivationCodeFromInbox parses the newest matching inbox message without that check.
 */
package unique.packagename.activation;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

public class ActivationCodeFromSms {

    /**
     * Matches the fixed phrase followed by one space and a run of digits; the digits are group 1.
     */
    private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile(String.format(".*%s ([0-9]+).*",
            "Your Acme Talk code is:"));

    /**
     * SMS and manual are the two mode values stored through setInputActivationCodeMode.
     */
    public static int SMS_ACTIVATION_CODE = 1;
    public static int MANUAL_ACTIVATION_CODE = 2;

    public static String INPUT_ACTIVATION_CODE_MODE = "sourceOfActiviationCode";

    public static String getActivationCode(String sms) {
        String code = parseActivationCode(sms);

        String currentHash = null;
        String newHash = null;

        // Returns null when no digits were found; otherwise the hash comparison decides. The first
        // arrival of a message stores its hash and returns the code; the identical message
        // arriving again matches the stored hash and returns null.
        if (code == null || code.equals("")) {
            return null;
        } else if (!StringUtils.md5(sms).equals((currentHash = loadOldMd5FromSetting()))) {
            newHash = StringUtils.md5(sms);
            Log.d(String.format("Activation code is new. Store MD5 to settings: %s", newHash));
            ActivationCodeFromSms.storeMd5ToSetting(newHash);
        } else {
            Log.d(String.format("Activation code is old. Current MD5 from settings: %s", currentHash));
            return null;
        }

        return code;
    }

    private static String parseActivationCode(String sms) {
        String code = null;
        Matcher matcher = ACTIVATION_CODE_PATTERN.matcher(sms);
        // find() scans the text, so the phrase can sit anywhere in the body, and the captured code
        // ends at the first non-digit.
        if (matcher.find() && matcher.groupCount() == 1) {
            code = matcher.group(1);
            Log.d("Found the pattern in SMS");
        } else {
            Log.d(String.format("Not found the pattern in SMS, whole body: %s, groups: %s", sms, matcher.groupCount()));
        }
        return code;
    }

    public String readActivationCodeFromInbox(Activity context) {
        Log.d("readActivationCodeFromInbox");

        String code = null;
        String[] FIELDS = new String[] {
            "body"
        };
        // The LIKE filter keeps only bodies containing the phrase, and the date desc order makes
        // the first row the newest one.
        String where = "body like '%Your Acme Talk code is:%'";
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                FIELDS, where, null, "date desc");

        if (cursor != null && cursor.moveToFirst()) {
            String sms = cursor.getString(0);
            code = parseActivationCode(sms);
        } else {
            Log.w(String.format("Not found SMS with activation code for contact: %s", "Acme Talk"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return code;
    }

    public static void storeActivationCode(String code) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_activation_code").setValue(code);
        editor.commit();
    }

    private static String loadOldMd5FromSetting() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        String old = editor.get("settings_key_activation_code_md5").getValue();
        return old;
    }

    private static void storeMd5ToSetting(String value) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_activation_code_md5").setValue(value);
        editor.commit();
    }

    public static int getInputActivationCodeMode() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        return editor.get("settings_key_activation_code_mode").getValueInt();
    }

    public static void setInputActivationCodeMode(int mode) {
        // Changing the mode clears any stored activation code by writing an empty string first.
        storeActivationCode("");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_activation_code_mode").setValue(mode);
        editor.commit();
    }

}
