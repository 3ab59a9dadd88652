/*
 * Builds a confirmation dialog whose two buttons call back into a DialogListener the caller
 * supplies. The builder is returned without being shown, so the caller can add options before it
 * calls show().
 */
package unique.packagename.messages.groupchat.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Dialogs of the group chat screens.
 */
public class GroupChatDialogProvider {

    /**
     * Callbacks for the leave dialog: the positive one gets the dialog and button id from the
     * click, and the negative one gets nothing.
     */
    public interface DialogListener {
        void onPositive(DialogInterface dialog, int which);

        void onNegative();
    }

    /**
     * Asks whether to leave the group; the listener hears the answer.
     */
    public static AlertDialog.Builder getLeaveDialog(Activity activity, final DialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Leave this group?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is captured as final and is used only when a button is
                        // clicked.
                        listener.onPositive(dialog, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative();
                    }
                });
    }
}
