/*
 * Shows a small dialog asking for an email and a problem description, prefilled with the email
 * saved last time. On send, both fields must be non-empty. The dialog then closes, the email is
 * saved for next time, and both values are passed to a new LogCollector.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.Util;

public class LogCollectorInputActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupWindow must run before setContentView, since requestWindowFeature throws once
		// content has been added.
		setupWindow();
		setContentView(R.layout.log_input_dialog);

		final EditText emailInput = (EditText) findViewById(R.id.email);
		String email = getLogSenderEmail();
		Log.v("Saved sender: " + email);
		emailInput.setText(email);
		final EditText descriptionInput = (EditText) findViewById(R.id.description);
		Button send = (Button) findViewById(R.id.send_btn);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailInput.getText().toString();
				String description = descriptionInput.getText().toString();
				// An empty field shows a toast and leaves the dialog open for another try.
				if (Util.isNullOrEmpty(email) || Util.isNullOrEmpty(description)) {
					Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
				} else {
					// finish only schedules the close, so the save and log sending below still run
					// in this click handler.
					finish();
					saveLogSenderEmail(email);
					LogCollector logCollector = new LogCollector();
					logCollector.collectAndSendLog(email, description);
				}
			}
		});
	}

	private void setupWindow() {
		// keep the keyboard hidden initially; pan the window on low density screens
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Low-density screens also pan the window so the focused field stays visible above the
		// keyboard.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// hides the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private static String getLogSenderEmail() {
		return VippieApplication.getSettings().getLogSenderEmail();
	}

	private static void saveLogSenderEmail(String email) {
		VippieApplication.getSettings().saveLogSenderEmail(email);
	}

}
