package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

/**
 * One SIP call as the call screens see it. States are the engine's: 0 idle, 1 calling,
 * 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected (7 transferring is the app's).
 * Types: 0 incoming, 1 outgoing, 2 push.
 */
public interface ISipCall extends Parcelable {

	class SipCallException extends Exception {
		public SipCallException(String message) {
			super(message);
		}

		public SipCallException(Throwable cause) {
			super(cause);
		}
	}

	int getId();
	int getType();
	int getState();
	void setState(int state);
	void setLastStatus(int lastStatus);
	int getLastError();
	boolean isLocalHeld();
	boolean hasBeenConfimed();
	long getConfirmTime();
	int getCallDuration();
	boolean isIncoming();
	boolean isDialing();
	boolean isRinging();
	boolean isConfirmed();
	boolean isEnded();
	SipFormattedUri getUri();
	boolean isOutgoingCall();
	boolean isIncomingCall();
	boolean isVideoRequested();
	void setVideoRemoteEnable(boolean videoRemoteEnable);
	boolean isVideoRemoteEnable();
	void setVideoLocalEnable(boolean videoLocalEnable);
	boolean isVideoLocalEnable();
	void setSentBytes(long sentBytes);
	void setReceivedBytes(long receivedBytes);
	long getSentBytes();
	long getReceivedBytes();
	Contact getContact();
}
