package com.jalvatra.sip;

import android.os.Handler;

import java.util.HashMap;

import unique.packagename.sip.IOnSipInfoListener;

/**
 * SIP INFO notices (such as typing) for the listeners, and who is typing now (user id to display
 * name).
 */
public interface ISipMessagesManager {
	void addInfoListener(IOnSipInfoListener listener);
	void removeInfoListener(IOnSipInfoListener listener);
	void notifyOnSipInfo(SipUri uri, String info);
	void addTypingUser(SipUri uri, String from, Handler handler);
	void removeTypingUser(SipUri uri, String from);
	void removeTypingUser(SipUri uri, String from, Handler handler);
	HashMap<String, String> getTypingUsers();
}
