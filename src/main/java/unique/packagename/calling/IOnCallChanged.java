package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

/**
 * What the call screen's fragments hear about the calls.
 */
public interface IOnCallChanged {

	void onCallAdded(ISipCall call);

	void onCallRemoved(ISipCall call);

	void onCallRelocated(int oldId, int newId);

	/**
	 * @param active whether the call's media session is up (and not held here)
	 */
	void onCallsSessionChanged(boolean active, int callId, boolean speakerOn);

	void onCallStateChanged(int callId, int state);

	void onSpeakerChanged(boolean speakerOn);

	void onVideoSessionChanged(boolean started, boolean fullScreenEnabled);
}
