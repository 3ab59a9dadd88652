/*
 * Tracks the voicemail count announced in message-waiting notifications and starts the events sync
 * service when that count rises. open registers a broadcast receiver for the MWI action, but only
 * when voicemail is enabled in settings. Each broadcast body goes to onMwiNotify, which parses the
 * counts, compares the first with the stored value and then stores it. close resets the stored
 * count and unregisters the receiver.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;

public class SipMwiManager {

    //-------------------------------------------------------------------------------------------------------------------
    // class constants
    //-------------------------------------------------------------------------------------------------------------------
    
    private static final String TAG = "SipMwiManager";

    /**
     * Captures the two numbers of a line such as "Voice-Message: 3/7"; only the first match in the
     * body is used.
     */
    private static final String VOICE_MESSAGE_REGEX = "Voice-Message: ([0-9]+)/([0-9]+)";
    private static final Pattern VOICE_MESSAGE_PATTERN = Pattern.compile(VOICE_MESSAGE_REGEX);

    // members
    private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onMwiNotify(intent.getStringExtra("EXTRA_MESSAGE_BODY"), context);
        }
    };

    /**
     * Last first-number value seen; it is zero after construction and after close, so the first
     * notification with a non-zero count after that triggers a sync.
     */
    private int mVoiceMessagesCount;

    //-------------------------------------------------------------------------------------------------------------------
    // protected methods
    //-------------------------------------------------------------------------------------------------------------------
    
    protected void open(Context context) {
        if (VippieApplication.getSettings().getVoicemailEnabled()) {
            context.registerReceiver(mMwiReceiver, new IntentFilter("com.ccphone.pbx.MWI"));
        }
    }

    protected void close(Context context) {
        mVoiceMessagesCount = 0;
        // Unregistering a receiver that is not registered throws, which happens when voicemail was
        // disabled at open, so the failure is only logged.
        try {
            context.unregisterReceiver(mMwiReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Cannot unregister receiver" + e);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    // private methods
    //-------------------------------------------------------------------------------------------------------------------
    
    protected void onMwiNotify(String body, Context context) {
        Pair<Integer, Integer> voicemailCounts = parseVoicemails(body);
        if (voicemailCounts != null) {

        	new StringBuilder("mVoiceMessagesCount=").append(voicemailCounts.first)
                    .append(" mVoiceMessagesAll=").append(voicemailCounts.second);

        	// Only an increase starts a sync: with a stored count of 2, "Voice-Message: 3/7"
        	// starts it and stores 3, while a later "1/7" only lowers the stored count to 1.
        	if (voicemailCounts.first > mVoiceMessagesCount) {
        		EventsSyncService.startService(context, false);
        	}
        	  
            mVoiceMessagesCount = voicemailCounts.first;
        }
    }

    private Pair<Integer, Integer> parseVoicemails(String body) {
        Pair<Integer, Integer> result = null;
        Matcher matcher = VOICE_MESSAGE_PATTERN.matcher(body);
        if (matcher.find()) {
            result = new Pair<Integer, Integer>(Integer.valueOf(matcher.group(1)),
                    Integer.valueOf(matcher.group(2)));
        }
        return result;
    }
}
