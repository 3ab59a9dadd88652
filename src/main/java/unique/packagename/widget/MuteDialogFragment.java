/*
 * Inflates the mute_dialog layout into an AlertDialog whose OK and Cancel buttons share one click
 * handler. That handler copies the checked period and the checkbox into fields before it calls the
 * listener, so the listener can read getSelectedPeriod and isShowNotifications straight away;
 * before any click they hold 0 and false.
 */
package unique.packagename.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import unique.packagename.R;

/**
 * Asks how long to mute a chat (0: 8 hours, 1: one week, 2: one year) and whether notifications
 * still show meanwhile. The listener hears which button closed the dialog.
 */
public class MuteDialogFragment extends DialogFragment {

	public interface OnMuteDialogClickListener {
		void onButtonClick(int which);
	}

	private OnMuteDialogClickListener mListener;
	private int mSelectedPeriod;
	private boolean mShowNotifications;

	public void setOnMuteDialogClickListener(OnMuteDialogClickListener listener) {
		mListener = listener;
	}

	public int getSelectedPeriod() {
		return mSelectedPeriod;
	}

	public boolean isShowNotifications() {
		return mShowNotifications;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = View.inflate(getActivity(), R.layout.mute_dialog, null);
		final RadioGroup periods = (RadioGroup) view.findViewById(R.id.mute_dialog_periods);
		final CheckBox notifications = (CheckBox) view.findViewById(R.id.mute_dialog_show_notifications);
		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The period is the checked button's index among all of the group's children, not
				// its view id, so the child order in the layout fixes the numbering.
				mSelectedPeriod = periods.indexOfChild(periods.findViewById(periods.getCheckedRadioButtonId()));
				mShowNotifications = notifications.isChecked();
				if (mListener != null) {
					// which is BUTTON_POSITIVE or BUTTON_NEGATIVE; the fields are updated on
					// Cancel too, so callers must check it before using them.
					mListener.onButtonClick(which);
				}
			}
		};
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.contact_info_custom_mute)
				.setView(view)
				.setPositiveButton(android.R.string.ok, buttons)
				.setNegativeButton(android.R.string.cancel, buttons)
				.create();
	}
}
