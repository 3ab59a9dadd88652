/*
 * Besides its own open and close, it receives the SIP manager's callbacks and the contacts' change
 * notice through the two interfaces it extends. It hears them once it is passed to
 * ISipManager.registerListener and ContactsRepository.registerListener. Presence changes reach
 * ISipPresenceListener objects or Android broadcast receivers registered per uri. Privacy settings
 * go through a separate listener.
 */
package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.jalvatra.contacts.ContactsRepository;

import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.sip.PresenceInfo;

/**
 * Own and contacts' presence (status 2 online, 3 offline, 4 away, 5 busy, plus a text). It follows
 * the SIP manager's steps and the contacts' changes.
 */
public interface ISipPresenceManager extends ISipManager.SipManagerListener, ContactsRepository.ContactsListener {

	/**
	 * onPresenceChanged carries one uri's status code and text. onAllPresencesChanged carries no
	 * uri, so any entry may have changed.
	 */
	interface ISipPresenceListener {
		void onPresenceChanged(SipUri uri, int status, String text);
		void onAllPresencesChanged();
		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission);
	}

	void open();
	void close();
	void addPresenceListener(ISipPresenceListener listener);
	void removePresenceListener(ISipPresenceListener listener);
	void publishMyPresence();
	void publishMyPresence(boolean setPresenceStatusService, boolean setPresenceTextService);
	PresenceInfo getPresenceInfo(SipUri uri, long clientLastUpdateTime);
	void refreshAllPresences();
	void registerPresenceChangedReceiver(Context context, SipUri uri, long clientLastUpdateTime, BroadcastReceiver receiver);
	/**
	 * Takes the same context, uri and receiver that were given when registering.
	 */
	void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver);
	void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener listener);
	void getSettingsPrivacy();
	void sendSettingsPrivacy(Privacy privacy);
}
