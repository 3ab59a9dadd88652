/*
 * Dialog that lets the user enter an email address, prefilled from a given text view. A text
 * watcher checks each change with EmailValidator, enabling OK only for a valid address and showing
 * an error under the field otherwise. Callers attach the OK action with setOkBtnListener and read
 * the trimmed input with getUserInputEmail; the dialog itself does not store the value anywhere.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.CustomTextWatcher;
import unique.packagename.util.EmailValidator;

public class SetEmailDialog extends CustomAlertDialog {

	private EditText emailEditText;
	private TextInputLayout emailInputLayout;
	private ProgressBar setVippieIdProgress;
	private Activity mContext;
	private TextView subTitle;
	private TextView mEmail;

	public SetEmailDialog(Activity context, TextView email) {
		super(context);
		mContext = context;
		mEmail = email;
		initView();
	}

	private void initView() {
		setCustomTitle(R.string.my_profile_set_email_address);

		View mainView = setView(R.layout.set_email_dialog);
		
		emailEditText = (EditText) mainView.findViewById(R.id.value_et);
		emailInputLayout = (TextInputLayout) mainView.findViewById(R.id.value_til);
		setVippieIdProgress = (ProgressBar) mainView.findViewById(R.id.set_vippie_id_progress_bar);
		subTitle = (TextView) mainView.findViewById(R.id.dialog_subtitle);
		
		// The prefill runs before the watcher is attached, so this text does not pass through it.
		emailEditText.setText(mEmail.getText().toString());

		emailEditText.addTextChangedListener(new CustomTextWatcher(mContext) {
			@Override
			public boolean isTextValid(String text) {
				boolean valid = EmailValidator.isValidEmail(text);
				return valid;
			}

			@Override
			public void onValidText() {
				emailInputLayout.setError(null);
				emailInputLayout.setErrorEnabled(false);
				// buttonOK is inherited from CustomAlertDialog, which creates it.
				buttonOK.setEnabled(true);
			}

			@Override
			public void onInValidText() {
				emailInputLayout.setErrorEnabled(true);
				emailInputLayout.setError(mContext.getString(R.string.my_profile_set_email_error));
				buttonOK.setEnabled(false);
			}

			@Override
			public EditText getEditText() {
				return emailEditText;
			}

			@Override
			protected int getValidTextColor() {
				return Color.BLACK;
			}
		});
		setDialogActionsVisibility(true);
	}

	/**
	 * Replaces any click handling the base dialog set on OK.
	 */
	public void setOkBtnListener(android.view.View.OnClickListener onClickListener) {
		buttonOK.setOnClickListener(onClickListener);
	}

	public String getUserInputEmail() {
		return emailEditText.getText().toString().trim();
	}

}
