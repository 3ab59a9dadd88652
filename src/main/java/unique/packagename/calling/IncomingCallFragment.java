/*
 * Shows a ringing call's caller, avatar and status, and passes the user's accept or reject to the
 * host activity through ICallControllingEvents. The call given to newInstance travels in the
 * arguments under "call" and is handed to the inherited onCallAdded once the views are bound.
 * onCallsMapChanged redraws name, avatar and status from the active call. State changes are stored
 * on the call, but only the active call's status is redrawn.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;

import unique.packagename.R;

/**
 * The ringing conference call: who calls, with accept and reject. The host activity must implement
 * ICallControllingEvents; it replaces this fragment once the call is answered.
 */
public class IncomingCallFragment extends CallBaseFragment {

	private ICallControllingEvents mCallEvents;
	private ImageView mAvatar;
	private TextView mName;
	private Chronometer mStatus;

	public static IncomingCallFragment newInstance(ISipCall call) {
		IncomingCallFragment fragment = new IncomingCallFragment();
		Bundle args = new Bundle();
		args.putParcelable("call", call);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host does not implement
		// ICallControllingEvents; both buttons go through this reference.
		mCallEvents = (ICallControllingEvents) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.incoming_call_fragment, container, false);
		mAvatar = (ImageView) view.findViewById(R.id.incoming_call_avatar);
		mName = (TextView) view.findViewById(R.id.incoming_call_name);
		mStatus = (Chronometer) view.findViewById(R.id.incoming_call_status);
		view.findViewById(R.id.incoming_call_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while no call is known does nothing; accepting here always asks for audio
				// only (video false).
				if (getActiveCall() != null) {
					mCallEvents.onCallAccept(getActiveCallId(), false);
				}
			}
		});
		view.findViewById(R.id.incoming_call_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActiveCall() != null) {
					mCallEvents.onCallHangUp(getActiveCallId());
				}
			}
		});
		// Runs after the views are found, so whatever onCallAdded leads to has its views in place;
		// without the argument the screen stays empty until a call is added.
		ISipCall call = getArguments().getParcelable("call");
		if (call != null) {
			onCallAdded(call);
		}
		return view;
	}

	@Override
	void onCallsMapChanged() {
		ISipCall call = getActiveCall();
		if (call != null) {
			updateDisplayName(call, mName, true);
			updateAvatar(call, mAvatar);
			updateCallStatus(call, mStatus);
		}
	}

	@Override
	public void onCallStateChanged(int callId, int state) {
		// Ids missing from the calls map are ignored.
		ISipCall call = getCallsMap().get(callId);
		if (call != null) {
			call.setState(state);
			if (callId == getActiveCallId()) {
				updateCallStatus(call, mStatus);
			}
		}
	}

	/**
	 * This screen shows neither speaker nor video, so both events are ignored.
	 */
	@Override
	public void onSpeakerChanged(boolean speakerOn) {
	}

	@Override
	public void onVideoSessionChanged(boolean started, boolean fullScreenEnabled) {
	}
}
