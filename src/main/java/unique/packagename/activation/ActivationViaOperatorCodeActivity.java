/*
 * Screen for entering an operator code: the field's keyboard action (send, done or go) hides the
 * keyboard and passes the typed text to activate, and a help control opens a hint dialog.
 * OPActivationAsyncTask handles a server reply: success stores the returned identifier, marks the
 * app activated and moves on to the contact synchronization options screen.
 */
package unique.packagename.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.settings.SettingsEditor;

public class ActivationViaOperatorCodeActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);

		final TextView mOperatorCodeText = (TextView) findViewById(R.id.activation_code);
		mOperatorCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO) {

					hideKeyboard();

					activate(mOperatorCodeText.getText().toString());
					// Returning true stops the editor from also running its default handling for
					// that action.
					return true; // consume.
				}
				return false; // pass on
			}

		});
		findViewById(R.id.activation_help_code).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show() returns the dialog, whose window is then sized to full width and content
				// height.
				RegistrationDialogProvider.getOperationCodeHint(ActivationViaOperatorCodeActivity.this).show().getWindow()
						.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
	}

	private void activate(String code) {
		code.isEmpty();
	}

	private class OPActivationAsyncTask extends HttpRequestAsyncTask {

		private String mOpCode;

		public OPActivationAsyncTask(Context context, String code) {
			super(context);
			mOpCode = code;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			// On OK the first result string is saved under the CC Phone setting together with the
			// activated flag, both committed in one go before navigating away.
			if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
				String[] res = response.getResults();
				SettingsEditor editor = VippieApplication.getSettings().getEditor();
				editor.setSetting("CC Phone", res[0]);
				editor.setSetting("activated", true);
				editor.commit();
				Log.d("ActivationViaOperatorCodeActivity Resseler name (Identifier):" + res[0]);
				Intent intent = new Intent(ActivationViaOperatorCodeActivity.this, SynchronizationOptionsActivity.class);
				// CLEAR_TOP removes activities above an existing synchronization screen in the
				// task, and finish() drops this screen so Back does not return to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivationViaOperatorCodeActivity.this.startActivity(intent);
				ActivationViaOperatorCodeActivity.this.finish();
			} else {
				// Failures other than AUTH_FAIL get a connection-problem toast; an authentication
				// failure shows nothing here.
				if (!HttpActionResponse.Status.AUTH_FAIL.equals(response.getStatus())) {
					VippieApplication.showToast(R.string.registration_problem_with_internet_connection);
				}
			}
		}

	}
}
