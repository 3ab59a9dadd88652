package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public class SipMessagesManager extends AbstractSipMessagesManager {

	/*
	 *  this value controls for how long the "is composing" status of a user is kept
	 *  after it was received. It is only meant to drop a status that is no longer valid
	 *  after typing was aborted without sending a message.
	 */
	public static final long EXPIRE_TIME = 1000 * 12;
	// this is map: key is user-id and value is his display name
	private HashMap<String, String> typingUsers = new HashMap<String, String>();
	// key is the URI user and value is the uri carried by his last scheduled expiry message
	private HashMap<String, SipUri> typingExpiryUris = new HashMap<String, SipUri>();
	
	/**
	 * Listeners are notified from a snapshot of the set, so one may add or remove itself during
	 * notifyOnSipInfo. Adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners = new CopyOnWriteArraySet<IOnSipInfoListener>();

	protected SipMessagesManager() {
	}
	
	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	protected void close() {
		super.close();
	}

	// ------------------------------------------------------------------------------------------------
	// Receiver
	// ------------------------------------------------------------------------------------------------
	public static class MessagesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ccphone.pbx.SIP_INFO_MSG".equals(action)) {
				String info = intent
						.getStringExtra("EXTRA_SIP_INFO_BODY");
				SipUri uri = SipUri.parse(intent
						.getStringExtra("EXTRA_URI"));
				info = getXmlFromSipInfo(info);

				// An empty result means no complete XML block was found, so listeners are not told
				// anything.
				if (!"".equals(info)) {
					VippieApplication.getSipManager().getMassagesManager().notifyOnSipInfo(uri, info);
				}
			}
		}
	};

	@Override
	public void addInfoListener(IOnSipInfoListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeInfoListener(IOnSipInfoListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void notifyOnSipInfo(SipUri uri, String info) {
		for (IOnSipInfoListener listner : mListeners) {
			listner.onSipInfo(uri, info);
		}
	}

	/*
	 *  this simple method adds a user to the map of typing users. The user id is
	 *  used as key and a delayed handler message (13 seconds) is scheduled, replacing
	 *  the one previously scheduled for this user.
	 */
	@Override
	public void addTypingUser(SipUri uri, String from, Handler handler) {
					
		// For "-1" the map is keyed by the URI user and holds "-1" as the value. Any other value
		// of from must be a decimal int, or parseInt below throws.
		if(from.equals("-1")){
			typingUsers.put(uri.getUser(), "-1");
		}
		else{
			  typingUsers.put(from, uri.getDisplayName());
		}
		
		Message tempMsg = new Message();
		tempMsg.what = 10;
		tempMsg.obj = uri;
		tempMsg.arg1 = Integer.parseInt(from);
		String userId = uri.getUser();

		// Seven digits are at most 9,999,999, which always fits in an int. The kept part must
		// still be all digits, or parseInt throws.
		if(userId.length() > 7) {
			userId = userId.substring(0,7);
		}
		
		handler.removeMessages(Integer.parseInt(userId));
		SipUri previousUri = typingExpiryUris.put(uri.getUser(), uri);
		if (previousUri != null) {
			handler.removeMessages(tempMsg.what, previousUri);
		}
		
		handler.sendMessageDelayed(tempMsg, 13000);
	}
	
	
	@Override
	public void removeTypingUser(SipUri uri, String from) {
		if(from.equals("-1")){
			typingUsers.remove(uri.getUser());
		}
		else{
			  typingUsers.remove(from);
		}
		
	}
	
	@Override
	public void removeTypingUser(SipUri uri, String from,Handler handler) {
		if(from.equals("-1")){
			typingUsers.remove(uri.getUser());
		}
		else{
			  typingUsers.remove(from);
		}
		String userId = uri.getUser();

		if(userId.length() > 7) {
			userId = userId.substring(0,7);
		}

		handler.removeMessages(Integer.parseInt(userId));
	}

	@Override
	public HashMap<String, String> getTypingUsers() {
		return typingUsers;
	}
	
	/**
	 * Returns the text from "<?xml" through the first "</info>" after it. For example,
	 * "x<?xml?><info>a</info>y" gives "<?xml?><info>a</info>". If either marker is missing, or
	 * sipInfo is null, the exception is caught and logged and "" is returned.
	 */
	public static String getXmlFromSipInfo(String sipInfo) {

		try {
			int start = sipInfo.indexOf("<?xml");
			int end = sipInfo.indexOf("</info>", start);

			if (start < 0 || end < 0) {
				return "";
			} else {
				return sipInfo.substring(start, end + "</info>".length());
			}
			
		} catch (Exception e) {
			Log.e("SipMessagesManager: error parsing sipinfo: " + sipInfo, e);
		}

		return "";
	}
}
