/*
 * Dialog for choosing a user ID, with the title, subtitle and hint all filled with the app name. A
 * text watcher checks each edit through VippieUserUtil.isVippieIdValidWithExplain, which returns a
 * string resource. Only the "username correct" resource counts as valid; any other becomes the
 * error text under the field while OK is disabled. Callers attach the OK action, switch between
 * the button and a progress bar while a request runs, and can show a message from elsewhere with
 * setHintMsg.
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
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

public class SetVippieIdDialog extends CustomAlertDialog {

	private EditText vippieIdEditText;
	private TextInputLayout vippieIdInputLayout;
	private ProgressBar setVippieIdProgress;
	private Activity mContext;
	private TextView subTitle;
	
	public SetVippieIdDialog(Activity context) {
		super(context);
		mContext = context;
		initView();
	}
	
	private void initView() {
		setCustomTitle(mContext.getString(R.string.set_vippie_id_dialog_title, mContext.getText(R.string.app_name)));

		View mainView = setView(R.layout.set_vippie_id_dialog);

		vippieIdEditText = (EditText) mainView.findViewById(R.id.value_et);
		vippieIdInputLayout = (TextInputLayout) mainView.findViewById(R.id.value_til);
		setVippieIdProgress = (ProgressBar) mainView.findViewById(R.id.set_vippie_id_progress_bar);
		subTitle = (TextView) mainView.findViewById(R.id.dialog_subtitle);
		
		subTitle.setText(String.format(mContext.getString(R.string.profile_username_alert),  mContext.getString(R.string.app_name)));
		vippieIdInputLayout.setHint(mContext.getString(R.string.set_vippie_id_dialog_hint, mContext.getText(R.string.app_name)));

		vippieIdEditText.addTextChangedListener(new CustomTextWatcher(mContext) {
			@Override
			public boolean isTextValid(String text) {
				// invalidHintText belongs to CustomTextWatcher; it is set here before
				// onInValidText reads it.
				boolean valid = false;
				if (!StringUtils.isNullOrEmpty(text)) {
					int validResId = VippieUserUtil.isVippieIdValidWithExplain(text);
					// Validity is decided by comparing resource IDs, not message text.
					valid = R.string.set_username_msg_username_correct == validResId;
					String appName = mContext.getString(R.string.app_name);
					// The app name fills up to two format arguments.
					invalidHintText = mContext.getString(validResId, appName, appName);
				} else {
					// Empty text is never valid; take its error text from the same explanation.
					String appName = mContext.getString(R.string.app_name);
					invalidHintText = mContext.getString(VippieUserUtil.isVippieIdValidWithExplain(""), appName, appName);
				}
				return valid;
			}

			@Override
			public void onValidText() {
				vippieIdInputLayout.setError(null);
				vippieIdInputLayout.setErrorEnabled(false);
				buttonOK.setEnabled(true);
			}

			@Override
			public void onInValidText() {
				vippieIdInputLayout.setErrorEnabled(true);
				vippieIdInputLayout.setError(invalidHintText);
				buttonOK.setEnabled(false);
			}

			@Override
			public EditText getEditText() {
				return vippieIdEditText;
			}

			@Override
			protected int getValidTextColor() {
				return Color.BLACK;
			}
		});
		setDialogActionsVisibility(true);
	}

	/**
	 * Shows the resource text as an error under the field; it does not change the OK button's
	 * state.
	 */
	public void setHintMsg(int resId) {
		setHintMsg(mContext.getString(resId));
	}
	
	private void setHintMsg(String msg){
		vippieIdInputLayout.setErrorEnabled(true);
		vippieIdInputLayout.setError(msg);
	}
	
	public void setOkBtnListener(android.view.View.OnClickListener onClickListener){
		buttonOK.setOnClickListener(onClickListener);
	}
	
	/**
	 * If OK is visible it is hidden and the progress bar shown, otherwise the reverse. Calls must
	 * come in pairs for the button to return.
	 */
	public void switchVisibilityOfBtnAndProgress(){
		boolean isBtnShown = (buttonOK.getVisibility() == View.VISIBLE);
		buttonOK.setVisibility(isBtnShown ? View.GONE : View.VISIBLE);
		setVippieIdProgress.setVisibility(isBtnShown ? View.VISIBLE : View.GONE);
	}
	
	public String getUserInputName(){
		// Trimmed here, although validation saw the untrimmed text.
		return vippieIdEditText.getText().toString().trim();
	}
	
}
