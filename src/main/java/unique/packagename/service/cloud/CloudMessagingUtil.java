/*
 * Registers or unregisters this device's push token with the app's web API.
 * sendCloudTokenToAPIServer reads the token on the calling thread. A new background thread then
 * posts it together with the stored user name and password, and reports the outcome to an optional
 * listener. On a "200" reply, the sent token is saved in settings under settings_key_push_reg_id.
 */
package unique.packagename.service.cloud;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;

public class CloudMessagingUtil {
    static final String TAG = "CloudMessaging";

    public static void sendCloudTokenToAPIServer(boolean doRegister, CloudMessagingRegistrationListener listener) {
        // Unregistering sends the literal string NULL in place of a real token, and on success
        // that string is also what gets stored.
        final String token = doRegister ? FirebaseInstanceId.getInstance().getToken() : "NULL";

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean failed = !sendRegistrationToServer(token);
                // The listener is called on the worker thread, so any UI work inside it must be
                // posted to the main thread.
                notifyRegistrationListener(failed, listener, doRegister);
            }
        }).start();
    }

    public static void sendCloudTokenToAPIServer(boolean doRegister) {
        sendCloudTokenToAPIServer(doRegister, null);
    }

    private static void notifyRegistrationListener(boolean failed, CloudMessagingRegistrationListener listener, boolean doRegister) {
        // A null listener makes the call fire-and-forget.
        if (listener == null) {
            return;
        }

        if (!failed) {
            if (doRegister) {
                listener.onRegistered();
            } else {
                listener.onUnRegistered();
            }
        } else {
            listener.onFailed();
        }

    }

    /**
     * Returns true only when the response body is exactly "200"; any other body or any exception
     * gives false.
     */
    private static boolean sendRegistrationToServer(String token) {
        boolean result = true;

        List<NameValuePair> extraParameters = new ArrayList<NameValuePair>(2);
        Settings settings = VippieApplication.getSettings();
        extraParameters.add(new BasicNameValuePair("l", settings.getUserName()));
        extraParameters.add(new BasicNameValuePair("p", settings.getPassword()));

        extraParameters.add(new BasicNameValuePair("dt", token));
        extraParameters.add(new BasicNameValuePair("t", "p"));
        extraParameters.add(new BasicNameValuePair("pp", "fcm"));
        FastPostHttp http = new FastPostHttp();
        try {
            String str = http.request(extraParameters,
                    VippieApplication.getWAServersProvider().createUri("/pn.ashx"));

            // Settings change only on success, so a failed request keeps the previously stored
            // token.
            if (str.equals("200")) {
                SettingsEditor editor = VippieApplication.getSettings().getEditor();
                editor.get("settings_key_push_reg_id").setValue(token);
                editor.commit();
            } else {
                result = false;
            }

            Log.i(TAG, "Response: " + str);
        } catch (Exception ex) {
            Log.e(TAG, "Error registering for push ", ex);
            result = false;
        }

        return result;
    }

}
