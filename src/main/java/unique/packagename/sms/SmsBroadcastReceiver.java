package unique.packagename.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the message parts it carries (the
 * "pdus" extra) to onIncomingSms.
 */
public abstract class SmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = intent.getExtras() != null ? (Object[]) intent.getExtras().get("pdus") : null;
		if (pdus != null && pdus.length > 0) {
			SmsMessage[] messages = new SmsMessage[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
			onIncomingSms(context, messages);
		}
	}

	/**
	 * @return what the receiver took from the messages, for its callers
	 */
	protected abstract String onIncomingSms(Context context, SmsMessage[] messages);
}
