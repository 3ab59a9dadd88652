package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

/**
 * This class handles mockup for default dialog.
 */
public class CustomAlertDialog extends Dialog {

	private LinearLayout container;
	private ImageView dialog_exit;
	private TextView title;
	private Activity mApp;
	private LinearLayout actionsContainer;
	
	protected TextView buttonOK;
	protected TextView buttonCancel;

	public CustomAlertDialog(Activity rootActivity) {
		// Uses the password dialog theme when no theme is given.
		super(rootActivity, R.style.PasswordDialogTheme);
		this.mApp = rootActivity;
		init();
	}

	public CustomAlertDialog(Activity rootActivity, int theme) {
		super(rootActivity, theme);
		this.mApp = rootActivity;
		init();
	}

	private void init() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent; the window is then stretched to full width, with its height
		// wrapping the content.
		View content = inflater.inflate(R.layout.custom_dialog_container,
				null);
		super.setContentView(content);
		super.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.container = (LinearLayout) content
				.findViewById(R.id.dialog_container);
		dialog_exit = (ImageView) content
				.findViewById(R.id.message_notification_close_btn);
		dialog_exit.setOnClickListener(onDialogExitButton());
		title = (TextView) content.findViewById(R.id.dialog_title);
		
		actionsContainer = (LinearLayout) content.findViewById(R.id.custom_dialog_action_container);
		buttonOK = (TextView) content.findViewById(R.id.custom_dialog_ok);
		buttonCancel = (TextView) content.findViewById(R.id.custom_dialog_cancel);
		// Cancel and the X share the same guarded dismiss. OK gets no listener here; callers or
		// subclasses set it.
		buttonCancel.setOnClickListener(onDialogExitButton());
	}

	/**
	 * This method places view into dialog container
	 * 
	 * @param layoutId resource layout id
	 * @return inflated view
	 */
	public View setView(int layoutId) {
		LayoutInflater inflater = getLayoutInflater();
		// With attachToRoot true, inflate returns the container itself, not the new layout, so
		// findViewById on the result searches all content added so far.
		return inflater.inflate(layoutId, container, true);
	}

	/**
	 * This method will return dialog container
	 * 
	 * @return linear layout in which you can replace view et...
	 */
	public View getLayout() {
		return container;
	}
	
	/**
	 * This method allows to set custom title string
	 */
	protected Dialog setCustomTitle(String str) {
		if (title != null) {
			title.setText(str);
		}
		return this;
	}

	/**
	 * This method allows to set custom title as integer
	 */
	protected Dialog setCustomTitle(int str) {
		if (title != null) {
			title.setText(str);
		}
		return this;
	}

	/**
	 * This method allows to change visibility of exit button (X)
	 * 
	 * @param visible flag to activate or inactacte exit button
	 */
	public Dialog showExitButton(boolean visible) {

		if (dialog_exit != null) {
			dialog_exit.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		return this;
	}
	
	private View.OnClickListener onDialogExitButton() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skips dismissing when the dialog is not showing or the owning activity is
				// finishing.
				if (isDialogAvaiable()) {
					selfDismiss();
				}				
			}
		};
	}
	
	/**
	 * Both close buttons dismiss through this hook, so subclasses can override it.
	 */
	protected void selfDismiss() {
		dismiss();
	}
	
	private boolean isDialogAvaiable() {
        return isShowing() && !mApp.isFinishing();
	}

	protected void setDialogActionsVisibility(boolean show) {
		if (show) {
			actionsContainer.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the space of the OK/Cancel row, unlike INVISIBLE.
			actionsContainer.setVisibility(View.GONE);
		}
	}
	
	TextView getOkButton() {
		return buttonOK;
	}
	
	TextView getCancelButton() {
		return buttonCancel;
	}
}
