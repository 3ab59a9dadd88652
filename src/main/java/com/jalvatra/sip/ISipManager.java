package com.jalvatra.sip;

import unique.packagename.features.avatar.AvatarManager;

/**
 * The app's SIP stack as a whole: opening and closing it, registration, and its media, messages
 * and presence parts. Listeners hear each step.
 */
public interface ISipManager {

	class SipManagerException extends Exception {
		public SipManagerException(String message) {
			super(message);
		}
	}

	/**
	 * onRegistrationResult gets the new status code and the one before it.
	 */
	interface SipManagerListener {
		void onOpen(ISipManager manager);
		void onReady(ISipManager manager);
		void onClose(ISipManager manager);
		void onAccounts(ISipManager manager);
		void onRegistrationStarted(ISipManager manager);
		void onRegistrationResult(ISipManager manager, int status, int lastStatus, String info);
	}

	void registerListener(SipManagerListener listener);
	void unregisterListener(SipManagerListener listener);
	void open(boolean startedFromPushNotification) throws SipManagerException;
	void close();
	boolean isStartedFromPushNotification();
	void createOrModifyAccount();
	void register() throws SipManagerException;
	void unregister() throws SipManagerException;
	void networkChanged() throws SipManagerException;
	boolean isRegistered();
	boolean isRegistering();
	int getLastRegistrationStatus();
	ISipMediaManager getMediaManager();
	ISipMessagesManager getMassagesManager();
	ISipPresenceManager getPresenceManager();
	AvatarManager getAvatarsManager();
}
