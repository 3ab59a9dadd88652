package unique.packagename.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * What the call screen's fragments ask of the activity that runs the calls.
 */
public interface ICallControllingEvents {

	void changeSpeaker();

	boolean isSpeakerOn();

	boolean isMicrophoneMute();

	void setMicrophoneMute(boolean mute);

	void onCallHangUp(int callId);

	/**
	 * Ends the call, then makes the other call the active one.
	 */
	void onCallHangUpAndChangeActive(int callId);

	void onCallAccept(int callId, boolean video);

	void switchCall();

	void sendDTMF(String tones);

	/**
	 * Holds the active call, or takes it off hold.
	 *
	 * @return whether the call is now held
	 */
	boolean onCallInitHold();

	void initEnableVideo(boolean enable);

	void onCameraSwitch();

	RendererCommon.ScalingType onVideoScalingSwitch();

	void mergeCalls();

	void addCall();

	void initTransferring(int callId);

	void onChatEnter(SipUri uri, Contact contact);
}
