/*
 * Builds the registration flow's AlertDialogs: fixed-text hints, yes/no questions whose buttons
 * call a DialogListener, an e-mail prompt and a location-settings prompt. Every question dialog
 * comes from getQuestionDialog, which wires OK to onPositive and Cancel to onNegative; the public
 * question methods only format the message with the number or change its buttons. Nothing is shown
 * here, and getFeedbackDialog alone returns a built dialog rather than a builder.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import unique.packagename.R;

/**
 * Dialogs of the registration screens. The builders are returned unshown, so callers can size the
 * window after show().
 */
public class RegistrationDialogProvider {

	public interface DialogListener {
		/**
		 * @param params what the dialog collected, for example the text typed into it
		 */
		void onPositive(DialogInterface dialog, Object... params);

		/**
		 * Called only for a Cancel click; no cancel listener is set, so Back or a touch outside
		 * closes the dialog without calling either method.
		 */
		void onNegative(DialogInterface dialog);
	}

	/**
	 * OK has no listener, so it only closes the hint.
	 */
	public static AlertDialog.Builder getOperationCodeHint(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.activation_operator_code_hint)
				.setPositiveButton(R.string.button_ok, null);
	}

	public static AlertDialog.Builder getAccountActivatedDialog(Activity activity, String text, DialogListener listener) {
		// Passing null text replaces the Cancel button from getQuestionDialog, and with cancelling
		// off the only way out is OK and onPositive.
		return getQuestionDialog(activity, text, listener).setCancelable(false).setNegativeButton(null, null);
	}

	public static AlertDialog.Builder getNotRegisteredNumberDialog(Activity activity, String number, DialogListener listener) {
		// The number is put into the string's format argument; OK and Cancel behave as in
		// getQuestionDialog.
		return getQuestionDialog(activity, activity.getString(R.string.registration_not_registered_number, number), listener);
	}

	public static AlertDialog.Builder getSmsSendAlertDialog(Activity activity, String number, DialogListener listener) {
		return getQuestionDialog(activity, activity.getString(R.string.registration_sms_send_question, number), listener);
	}

	public static AlertDialog.Builder getCallbackStartDialog(Activity activity, String number, DialogListener listener) {
		return getQuestionDialog(activity, activity.getString(R.string.registration_callback_question, number), listener);
	}

	/**
	 * Asks for an e-mail address to answer a user who never got the code; the positive button
	 * passes the typed text as params[0].
	 */
	public static AlertDialog getFeedbackDialog(Activity activity, final DialogListener listener) {
		// The field belongs to this one dialog and is read only when OK is clicked.
		final EditText email = new EditText(activity);
		// Sets only the e-mail keyboard; the typed text is not checked here.
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.registration_never_got_code)
				.setView(email)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is passed as it stands, so it may be empty.
						listener.onPositive(dialog, email.getText().toString());
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegative(dialog);
					}
				})
				.create();
	}

	/**
	 * Yes opens the system location settings.
	 */
	public static AlertDialog.Builder getEnableGPSDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.map_enable_gps)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No only closes the dialog, since its listener is null.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.button_no, null);
	}

	private static AlertDialog.Builder getQuestionDialog(Activity activity, String text, final DialogListener listener) {
		return new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes no params, so listeners of these dialogs get an empty array and
						// must not read params[0].
						listener.onPositive(dialog);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegative(dialog);
					}
				});
	}
}
