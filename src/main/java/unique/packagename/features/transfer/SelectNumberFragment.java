/*
 * First step of the top-up flow. The number is typed in or picked from contacts. On Proceed it is
 * normalized, set as the body of the lookup action, and sent through the host's executeAction. The
 * contact picker is started for a result under PICK_NUMBER, and the returned SipUri string fills
 * the input field.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.http.HttpTransferLookup;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class SelectNumberFragment extends TransferFragment {

	private EditText mNumber;
	private Button mSelectNumber;
	private Button mProceed;

	/**
	 * Request code checked in onActivityResult to recognize the picker's reply.
	 */
	protected static final int PICK_NUMBER = 2;
	
	/**
	 * Keeps one lookup action per fragment instance. Its request body is replaced on each Proceed,
	 * and getAction returns it to the activity.
	 */
	protected HttpTransferLookup ACTION  = new HttpTransferLookup();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = setLayout(inflater, container);

		mNumber = (EditText) layout.findViewById(R.id.sel_num_number);
		mSelectNumber = (Button) layout.findViewById(R.id.sel_num_contacts);
		mProceed = (Button) layout.findViewById(R.id.sel_num_proceed);

		mSelectNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				Intent intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);				
				startActivityForResult(intent, PICK_NUMBER);
			}
		});

		mProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
				
				String number = mNumber.getText().toString();				
				// Shows a toast when normalization yields null or empty, and sends nothing.
				String normalized = PhoneNumberVippie.normalizeNumber(number, "");

				if (!StringUtils.isNullOrEmpty(normalized)) {
	                // Sets the body before executeAction, because executeAction reads getAction
	                // right away.
	                ACTION.setRequestBody(new String[] { normalized });
					activity.executeAction();
				} else {						
					Toast.makeText(activity, activity.getText(R.string.sel_num_empty), Toast.LENGTH_LONG).show();
				}
			}
		});
		return layout;
	}

	@Override
	public IHttpAction getAction() {
		return ACTION;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.select_number;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores cancelled results and other request codes; on RESULT_OK the data intent's extras
		// are read directly.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == PICK_NUMBER)) {
			SipUri uri = data.getExtras().getParcelable(ContactPickerActivity.EXTRA_URI);
			if (uri != null) {
				// Puts the SipUri's full URI string in the field; it is normalized only when
				// Proceed is pressed.
				String name = uri.getUriString();
				mNumber.setText(name);
			}
		}
	}

	@Override
	public String getName(Context context) {
	    return null;
	}
}
