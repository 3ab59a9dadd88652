/*
 * Lets the user edit their status text and pick a presence in a dialog prefilled from the given
 * text field and the current profile. On confirm, the text field and icon are updated, only the
 * values that differ from the profile are edited and committed, and the presence manager is asked
 * to publish. Each showInputAlert call replaces mDialog, which the confirm listener dismisses.
 */
package unique.packagename.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvatra.sip.ISipPresenceManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;

public class StatusInputAlert {
	private Activity mActivity;
	private CustomAlertDialog mDialog;

	public StatusInputAlert(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void showInputAlert(final TextView textField, final ImageView presenceIcon) {
		mDialog = new CustomAlertDialog(mActivity);
		mDialog.setCustomTitle(mActivity
				.getString(R.string.dialog_set_status_title));
		mDialog.setDialogActionsVisibility(true);
		View contentView = mDialog.setView(R.layout.set_status_dialog);
		final EditText input = (EditText) contentView
				.findViewById(R.id.enter_status_et);
		input.setText(textField.getText());
		final RadioGroup presenceGroup = (RadioGroup) contentView
				.findViewById(R.id.presence_group);
		final IUserProfile profile = UserProfileProvider.getMyProfile();
		int status = profile.getPresenceStatus();
		// Status 2 and 3 both check the online button; any other unmatched status leaves no button
		// checked.
		switch (status) {
		case 2:
		case 3:
			presenceGroup.check(R.id.presence_online);
			break;
		case 4:
			presenceGroup.check(R.id.presence_away);
			break;
		case 5:
			presenceGroup.check(R.id.presence_busy);
			break;
		default:
			break;
		}

		mDialog.getOkButton().setOnClickListener(
				setStatusConfirmListener(presenceGroup, input, textField, presenceIcon));
		// Requests the soft keyboard when the dialog opens so the status can be typed at once.
		mDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mDialog.show();
	}

	private View.OnClickListener setStatusConfirmListener(
			final RadioGroup radioGroup, final EditText input,
			final TextView textField, final ImageView presenceIcon) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredStatus = input.getText().toString();
				textField.setText(enteredStatus);
				int newPresence = getSelectedPresence(radioGroup);
				presenceIcon.setImageResource(UserProfileProvider.getPresenceIcon(newPresence));
				publishNote(newPresence, enteredStatus);
				if (isDialogAvaiable()) {
					mDialog.dismiss();
				}
			}
		};
	}

	private int getSelectedPresence(RadioGroup radioGroup) {
		int checked = radioGroup.getCheckedRadioButtonId();
		// 3 is the result when no button is checked, while online maps to 2; a profile at 3 whose
		// online button is left checked therefore returns 2 and counts as a status change in
		// publishNote.
		int mapped = 3;
		switch (checked) {
		case R.id.presence_online:
			mapped = 2;
			break;
		case R.id.presence_away:
			mapped = 4;
			break;
		case R.id.presence_busy:
			mapped = 5;
			break;
		default:
			break;
		}
		return mapped;
	}

	private boolean isDialogAvaiable() {
		return mDialog != null && mDialog.isShowing()
				&& !mActivity.isFinishing();
	}

	/**
	 * notify marks a changed note and publish a changed status; both edits share one editor and
	 * are committed together. With no change nothing is committed or published, and with a null
	 * presence manager the profile is still committed but nothing is sent.
	 */
	private void publishNote(int presenceStatus, String note) {
		final IUserProfile profile = UserProfileProvider.getMyProfile();
		IUserProfileEditor editor = null;
		boolean notify = false;
		boolean publish = false;
		if (!note.equals(profile.getPresenceText())) {
			notify = true;
			editor = profile.edit().setPresenceText(note);
		}
		if (presenceStatus != profile.getPresenceStatus()) {
			publish = true;
			if (editor == null) {
				editor = profile.edit();
			}
			editor.setPresenceStatus(presenceStatus);
		}

		if (editor != null) {
			editor.commit();
			ISipPresenceManager presManager = VippieApplication.getSipManager().getPresenceManager();
			if (presManager != null) {
				presManager.publishMyPresence(publish, notify);
			}
		}
	}
}
