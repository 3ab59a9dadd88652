/*
 * Shows one centered button that starts the add-new-contact action from PhoneBookActionsHandler
 * and keeps the handler it returns. When the launched activity reports back, onActivityResult
 * passes the result on to that handler; before the first click there is no handler, and results
 * only reach the superclass.
 */
package unique.packagename.contacts.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import unique.packagename.R;
import unique.packagename.VippieFragment;

/**
 * The "create" tab of the add-contact screen: a button that opens the system editor for a new
 * contact.
 */
public class CreateContactFragment extends VippieFragment {

    /**
     * Set on click and null until then, so results are only forwarded after the button has been
     * used.
     */
    private PhoneBookActionsHandler mPhoneBookActionsHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(inflater.getContext());
        button.setText(R.string.menu_create_new_contact);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(CreateContactFragment.this);
            }
        });
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPhoneBookActionsHandler != null) {
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.add_contact_create_tab);
    }
}
