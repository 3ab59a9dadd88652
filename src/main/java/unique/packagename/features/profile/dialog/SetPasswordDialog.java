/*
 * Dialog for setting a new password or changing an existing one, chosen by the isChange flag at
 * construction. The old, new and confirm fields each show a live error while shorter than six
 * characters. On OK the chosen click handler checks the input in order and puts any error on the
 * confirm field. Only when every check passes does it hand the password to UserPasswordManager and
 * dismiss.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import unique.packagename.R;
import unique.packagename.features.profile.UserPasswordManager;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

public class SetPasswordDialog extends CustomAlertDialog {
	private Activity mContext;

	private TextInputLayout passwordInputLayout;
	private EditText password;
	private TextInputLayout confirmPasswordInputLayout;
	private EditText confirmPassword;
	/**
	 * Minimum-length message, built on first use and then reused.
	 */
	private String minPassLengthMsg;
	private TextInputLayout oldPasswordInputLayout;
	private EditText oldPassword;

	/**
	 * Receives the accepted password; the dialog does not look at the outcome.
	 */
	private UserPasswordManager passManager;

	public SetPasswordDialog(Activity context, boolean isChange, UserPasswordManager passManager) {
		super(context);
		mContext = context;
		this.passManager = passManager;
		initView(isChange);
	}

	private void initView(boolean isChange) {
		View mainView = setView(R.layout.password_dialog);

		passwordInputLayout = (TextInputLayout) mainView.findViewById(R.id.tilPassword);
		password = (EditText) mainView.findViewById(R.id.password);
		confirmPasswordInputLayout = (TextInputLayout) mainView.findViewById(R.id.tilConfirmPassword);
		confirmPassword = (EditText) mainView.findViewById(R.id.confirm_password);
		oldPasswordInputLayout = (TextInputLayout) mainView.findViewById(R.id.tilOldPassword);
		oldPassword = (EditText) mainView.findViewById(R.id.old_password);

		// In change mode the old-password field is shown and OK runs the change checks; otherwise
		// OK sets a password without asking for the old one.
		if(isChange){
			oldPasswordInputLayout.setVisibility(View.VISIBLE);
			buttonOK.setOnClickListener(changePasswordListener());
			setCustomTitle(R.string.change_password);
		} else{
			buttonOK.setOnClickListener(setPasswordListener());
			setCustomTitle(R.string.set_password);
		}

		setDialogActionsVisibility(true);

		// Watchers go on the EditText inside each layout; the old-password watcher is attached in
		// both modes.
		passwordInputLayout.getEditText().addTextChangedListener(passwordTextWatcher());

		confirmPasswordInputLayout.getEditText().addTextChangedListener(confirmPasswordTextWatcher());

		oldPasswordInputLayout.getEditText().addTextChangedListener(oldPasswordTextWatcher());

	}

	private TextWatcher passwordTextWatcher(){
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Lengths 0 to 5 show the error with the current count, so "abc" reports 3; from 6
				// characters on the error is cleared.
				if (charSequence.length() >= 0 && charSequence.length() < 6) {
					passwordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length,
							String.valueOf(charSequence.length())));
					passwordInputLayout.setErrorEnabled(true);
				} else {
					passwordInputLayout.setError(null);
					passwordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		};
	}

	private TextWatcher confirmPasswordTextWatcher(){
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Same six-character rule as the new-password field, applied to the confirmation.
				if (charSequence.length() >= 0 && charSequence.length() < 6) {
					confirmPasswordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length,
							String.valueOf(charSequence.length())));
					confirmPasswordInputLayout.setErrorEnabled(true);
				} else {
					confirmPasswordInputLayout.setError(null);
					confirmPasswordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		};
	}

	private TextWatcher oldPasswordTextWatcher(){
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Same six-character rule, applied to the old password while it is typed.
				if (charSequence.length() >= 0 && charSequence.length() < 6) {
					oldPasswordInputLayout.setError(mContext.getString(R.string.dialog_pass_min_length,
							String.valueOf(charSequence.length())));
					oldPasswordInputLayout.setErrorEnabled(true);
				} else {
					oldPasswordInputLayout.setError(null);
					oldPasswordInputLayout.setErrorEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		};
	}

	private View.OnClickListener setPasswordListener(){
		return  new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String pw = password.getText().toString();
				String cPw = confirmPassword.getText().toString();

				// Length is checked first, by VippieUserUtil's rule; the mismatch message appears
				// only for a password that is long enough.
				if (!VippieUserUtil.isPasswordLongEnough(pw)) {
					confirmPasswordInputLayout.setError(getPassMinLengthString());
				} else {
					if (passwordEquals(pw, cPw)) {
						passManager.setPassword(pw);
						// Dismisses only after the password has been handed to the manager.
						dismiss();
					} else {
						confirmPasswordInputLayout.setError(mContext.getString(R.string.passwords_mismatch));
					}
				}
			}
		};
	}

	private View.OnClickListener changePasswordListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String oldPass = oldPassword.getText().toString();
				String pw = password.getText().toString();
				String cPw = confirmPassword.getText().toString();

				// Checks run in order: old password empty, new password empty, too short,
				// confirmation empty, mismatch. The first that fails sets its message on the
				// confirm field and stops.
				if (StringUtils.isNullOrEmpty(oldPass)) {
					confirmPasswordInputLayout.setError(mContext.getString(R.string.please_enter_your_old_password));
				} else {
					if (!StringUtils.isNullOrEmpty(pw)) {

						if (!VippieUserUtil.isPasswordLongEnough(pw)) {
							confirmPasswordInputLayout.setError(getPassMinLengthString());
						} else {
							if (!StringUtils.isNullOrEmpty(cPw)) {

								if (passwordEquals(pw, cPw)) {
									// The old password is not verified here; it goes to the
									// manager together with the new one.
									passManager.changePassword(oldPass, pw);
									dismiss();
								} else {
									confirmPasswordInputLayout.setError(mContext.getString(R.string.new_passwords_mismatch));
								}
							} else {
								confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
							}
						}
					} else {
						confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
					}
				}
			}
		};
	}

	/**
	 * True only for a non-empty password that equals the confirmation exactly, case included;
	 * "secret1" against "Secret1" gives false.
	 */
	private boolean passwordEquals(String oriPw, String confirmPw) {
		if (!StringUtils.isNullOrEmpty(oriPw)) {
			if (oriPw.equals(confirmPw)) {
				return true;
			}
		}
		return false;
	}

	private String getPassMinLengthString() {
		if (StringUtils.isNullOrEmpty(minPassLengthMsg)) {
			// Formatted once with 6 and cached for later calls.
			minPassLengthMsg = String.format(mContext.getString(R.string.dialog_hint_pass_requirement2), Integer.valueOf(6));
		}
		return minPassLengthMsg;
	}

}
