/*
 * Handles incoming SMS for activation: reads the first message part, and when it carries a new
 * activation code stores that code and returns it, otherwise returns an empty string.
 */
package unique.packagename.activation;

import android.content.Context;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

import unique.packagename.sms.SmsBroadcastReceiver;

public class ActivationCodeFromSmsBroadcastReceiver extends SmsBroadcastReceiver {

	@Override
	protected String onIncomingSms(Context context, SmsMessage[] messages) {
		String emptyResult = "";
		if (messages != null) {
			String body = messages[0].getDisplayMessageBody();
			String code = ActivationCodeFromSms.getActivationCode(body);
			Log.d(String.format("Found followed activation code: %s", code != null));
			if (code != null) {
				ActivationCodeFromSms.storeActivationCode(code);
				return code;
			}
		}
		return emptyResult;
	}

}
