/*
 * Turns incoming Firebase data messages into app actions, based on the "key" entry of the data
 * map. onMessageReceived passes the map through a logging step to handlePushEvent. That method
 * first starts the events and notification services, then branches on the key. An "ic" tag calls
 * the application's push registration hook and opens the call screen. An "mc" tag broadcasts a
 * call-cancel intent, and any other or absent tag starts event sync. The nested helper holds the
 * tag strings and matches them exactly and case-sensitively.
 */
package unique.packagename.service.cloud;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.sip.SipUri;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.SipNumberConverter;

public class CloudMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CloudMessagingService";

    private static final String PUSH_NOTIFICATION_TYPE_KEY = "key";
    private static final String PUSH_NOTIFICATION_CALLER_KEY = "caller";
    private static final String PUSH_NOTIFICATION_CALLER_LOGIN_KEY = "cl";
    private static final String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY = "cdn";
    private static final String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_TYPE = "m";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_ID = "gid";
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci";
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";
    private static final String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        handlePushMessage(message.getData());
    }

    private void handlePushMessage(final Map<String, String> data) {
        printMapToLogs(data);
        handlePushEvent(data);
    }

    private void printMapToLogs(Map<String, String> data) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
        }
        String logMsg = "print incoming push |" + builder.toString();
    }

    public void handlePushEvent(Map<String, String> data) {
        // Both services are started before the type is checked, so every push starts them,
        // including one with an unknown or missing key.
        startService(new Intent(getApplicationContext(), EventsService.class));
        startService(new Intent(getApplicationContext(), NotificationService.class));

        // A missing key gives null, which matches neither call tag and falls through to the sync
        // branch.
        final String type = data.get(PUSH_NOTIFICATION_TYPE_KEY);

        if (CallInfoPushNotification.isIncomingCallInfo(type)) {
            // Runs only for incoming-call pushes, before the call screen is built and started.
            VippieApplication.registerFromPushNotification();
            handleIncomingCallPushMessage(data);
        } else if (CallInfoPushNotification.isMissedCallInfo(type)) {
            handleMissedCallPushMessage();
        } else {
            startService(new Intent(getApplicationContext(), EventsSyncService.class));
        }
    }

    private void handleIncomingCallPushMessage(Map<String, String> data) {

        // The "ci" value goes to the call screen unchanged under calling.push.header and is null
        // when the push lacks it.
        final String replaceHeader = data.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
        final SipUri uri = prepareSipUriFromPushIntent(data);
        // Only the exact value "v" makes this a video call; null or any other value means an audio
        // call.
        final boolean isVideoCall = CallInfoPushNotification.isVideoCallType(data.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY));

        Intent intent = new Intent(getApplicationContext(), CallActivity.getClassInstance());
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra("EXTRA_CALL_URI", uri);
        intent.putExtra("EXTRA_CALL_TYPE", 2);
        intent.putExtra("calling.push.header", replaceHeader);
        intent.putExtra("EXTRA_CALL_VIDEO", isVideoCall);
        startActivity(intent);
    }

    private void handleMissedCallPushMessage() {
        // Only the action name is broadcast; none of the push data travels with it, so receivers
        // just learn that the call was cancelled.
        Intent onCallCanceledIntent = new Intent("push.on_call_canceled");
        sendBroadcast(onCallCanceledIntent);
    }

    /**
     * The "cl" login becomes the user part, the configured SIP server the domain, and "cdn" the
     * display name.
     */
    private SipUri prepareSipUriFromPushIntent(Map<String, String> data) {
        final String address = data.get(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
        String callerDispName = data.get(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);
        // A display name that SipNumberConverter treats as external gets a leading plus: 4912345
        // becomes +4912345, while +4912345 is left as it is.
        if (SipNumberConverter.isExternal(callerDispName)) {
            if (!callerDispName.startsWith("+")) {
                callerDispName = "+" + callerDispName;
            }
        }
        final String domain = VippieApplication.getSettings().getSipServer();
        final SipUri uri = new SipUri(address, domain, callerDispName, "");
        return uri;
    }

    /**
     * Every check calls equals on the constant, so a null tag yields false instead of throwing.
     */
    private static class CallInfoPushNotification {

        private static final String TAG_SPLITTER = "~~";
        private static final String INCOMING_CALL_TAG = "ic";
        private static final String MISSED_CALL_TAG = "mc";
        private static final String CALL_TYPE_VIDEO_TAG = "v";
        private static final int ID = 10;
        private static final String NOTIFICATION_TAGS = MISSED_CALL_TAG + TAG_SPLITTER + INCOMING_CALL_TAG;

        /**
         * True only for exactly "ic".
         */
        private static boolean isIncomingCallInfo(String tag) {
            boolean result = false;
            if (INCOMING_CALL_TAG.equals(tag)) {
                result = true;
            } else if (MISSED_CALL_TAG.equals(tag)) {
            }
            return result;
        }

        /**
         * True only for exactly "mc".
         */
        private static boolean isMissedCallInfo(String tag) {
            boolean result = false;

            if (MISSED_CALL_TAG.equals(tag)) {
                result = true;
            } else if (INCOMING_CALL_TAG.equals(tag)) {
            }
            return result;
        }

        public static boolean isVideoCallType(String typeTag) {
            boolean result = false;

            if (CALL_TYPE_VIDEO_TAG.equals(typeTag)) {
                result = true;
            }

            return result;
        }
    }

}
