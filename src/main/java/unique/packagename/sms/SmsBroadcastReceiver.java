package unique.packagename.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the message parts of each SMS to
 * onIncomingSms.
 */
public abstract class SmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages != null && messages.length > 0) {
			onIncomingSms(context, messages);
		}
	}

	/**
	 * @return what the receiver took from the messages, for its callers
	 */
	protected abstract String onIncomingSms(Context context, SmsMessage[] messages);
}
