/*
 * Keeps presence in step between the SIP stack and an HTTP presence service. Every web call posts
 * a method name under "m" and, when given, JSON parameters under "pm" to the server's "/presence"
 * URI, and runs as a task on a LooperExecutor rather than on the caller's thread. The buddy-list
 * fetch polls itself: each run queues the next one five minutes out, and it keeps account user
 * data (last server date, expiry, MD5 of the last body) so that unchanged lists are skipped. A SIP
 * presence broadcast triggers a last-active lookup whose result is stored locally and re-broadcast
 * as an "onPresenceChanged:<user>" intent, while a per-URI counter lets only the first subscribe
 * and the last unsubscribe reach the SIP service. open() starts the executor and registers the
 * receiver; close() and onClose() unregister it.
 */
package unique.packagename.features.presence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.data.LastActive;
import unique.packagename.features.presence.data.Status;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp.FullResponse;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.rlmi.IRlmiPresenceStorage;
import unique.packagename.rlmi.RlmiFilePresenceStorage;
import unique.packagename.rlmi.RlmiPhonebookPresenceStorage;
import unique.packagename.rlmi.RlmiPresenceManager;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.LooperExecutor;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WebPresenceManager implements ISipPresenceManager {

	/**
	 * Keys of the posted body and its JSON: "m" holds the method name and "pm" the JSON
	 * parameters, which in turn carry "ts" (text status), "s" (status) or "l" (login).
	 */
	private static final String TEXT_STATUS = "ts";
	private static final String STATUS = "s";
	private static final String PARAMETERS = "pm";
	private static final String METHOD = "m";
	private static final String LOGIN = "l";
	/**
	 * Account user data keys: the expiry is stored as epoch milliseconds in decimal text, and the
	 * last date is stored exactly as the server sent it.
	 */
	private static final String ACC_PRESENCE_EXPIRE = "pres_expire";
	private static final String ACC_PRESENCE_LAST_DATE = "pres_last_date";

	/**
	 * Account user data key for the MD5 of the last buddy-list body; getBuddyList compares it with
	 * each new body to skip identical ones.
	 */
	private static final String PRESENCE_LAST_MD5_HASH = "presence_hash";
	
	/**
	 * Values sent as "m"; the last-active and buddy-status names are also passed as the first
	 * argument of the delayed execute overload.
	 */
	private static final String SET_LAST_ACTIVE = "setLastActive";
	private static final String GET_LAST_ACTIVE = "getLastActive";
	private static final String SET_STATUS = "setStatus";
	private static final String SET_TEXT_STATUS = "setTextStatus";
	private static final String GET_BUDDY_STATUS = "getBuddyStatus";
	private static final String SET_SETTINGS = "setSettings";
	private static final String GET_SETTINGS = "getSettings";

	private static final String SUFIX_URL = "/presence";
	
	/**
	 * open() must call requestStart on it before the first requests are queued.
	 */
	private LooperExecutor mExecutor = new LooperExecutor();

	/**
	 * Buddy-list results go to the phonebook storage and answer getPresenceInfo; last-active
	 * results go to the file storage and answer repeat subscribers in subscribe().
	 */
	private IRlmiPresenceStorage mPhoneBookPresenceStorage;
	private IRlmiPresenceStorage mLocalPresenceStorage;

	private static final String TAG = "WebPresenceManager";
	
	private SettingsPrivacyListener mSettingsPrivacyListener;
	
	private Context context;
	
	public WebPresenceManager(Context context) {
		super();
		this.context = context;
		mPhoneBookPresenceStorage = new RlmiPhonebookPresenceStorage(context);
		mLocalPresenceStorage = new RlmiFilePresenceStorage(context);
	}

	/**
	 * Number of presence-changed receivers per URI; an entry is removed when its count would reach
	 * zero, so a missing entry means zero.
	 */
	private Map<SipUri, Integer> mSubscribers = new HashMap<SipUri, Integer>();

	
	private FullResponse sendRequest(String method, JSONObject pm) {
		return sendRequest(method, pm, null);
	}
	
	/**
	 * The body holds "m" and, only when pm is non-null, "pm" as a JSON string; headers may be
	 * null, as the two-argument overload passes. The URL is built on every call from the servers
	 * provider. The call blocks, and every caller here runs it inside an executor task.
	 */
	private FullResponse sendRequest(String method, JSONObject pm, List<FastPostHttpHeader> headers) {
		FastPostHttpUserAuth poster = new FastPostHttpUserAuth();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		
		nameValuePairs.add(new BasicNameValuePair(METHOD, method));
		if (pm != null) {
			nameValuePairs.add(new BasicNameValuePair(PARAMETERS, pm.toString()));
		}
		
		String url = VippieApplication.getWAServersProvider().createUri(SUFIX_URL);

		FullResponse fullResponse = poster.requestFullResponse(nameValuePairs, url, headers);

		return fullResponse;
	}

	/**
	 * Sends setLastActive with no parameters after a 4000 ms delay and ignores the reply; both
	 * open() and close() call it.
	 */
	private void sendSetLastActive() {
		mExecutor.execute(SET_LAST_ACTIVE, 4000, new Runnable() {

			@Override
			public void run() {
				FullResponse response = sendRequest(SET_LAST_ACTIVE, null);

				new StringBuilder("method:").append(SET_LAST_ACTIVE).append(" response:").append(response.response);

			}
		});
	}

	private void sendGetLastActive(final String login) throws JSONException {
		sendGetLastActive(login, null);
	}
	
	/**
	 * The put runs outside the try, so a JSONException there reaches the caller (the presence
	 * receiver) and no task is queued.
	 */
	private void sendGetLastActive(final String login, List<FastPostHttpHeader> httpHeaders) throws JSONException {

		final JSONObject pm = new JSONObject();
		pm.put(LOGIN, login);

		try {
			final List<FastPostHttpHeader> headers = httpHeaders;
			
			mExecutor.execute(GET_LAST_ACTIVE, 1000, new Runnable() {

				@Override
				public void run() {
					FullResponse response = sendRequest(GET_LAST_ACTIVE, pm, headers);

					new StringBuilder("method:").append(GET_LAST_ACTIVE).append(" response:").append(response.response);

					try {
						// A body that is not a JSON object throws here and skips both storing and
						// broadcasting.
						JSONObject point = new JSONObject(response.response);
						LastActive lastActive = new LastActive(point);

						Map<String, PresenceInfo> infoMap = new HashMap<String, PresenceInfo>();
						// Stored under the bare login, the same key subscribe() later reads with
						// uri.getUser().
						infoMap.put(login, lastActive);
						mLocalPresenceStorage.storePresenceInfo(infoMap);

						notifyActiveChanged(login, lastActive.getPresenceStatus(), lastActive.getPresenceTimestamp());
					} catch (JSONException e) {
					} catch (ParseException e) {
					}
				}
			});

		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	/**
	 * Runs without a delay. The integer code is mapped to the server's word, so 4 sends
	 * {"s":"away"}.
	 */
	private void sendSetStatus(int presenceStatus) {
		try {
			final JSONObject pm = new JSONObject();

			// presence status codes: 2 available, 5 busy, 4 away
			switch (presenceStatus) {
			case 2:
				pm.put(STATUS, "online");
				break;
			case 5:
				pm.put(STATUS, "busy");
				break;
			case 4:
				pm.put(STATUS, "away");
				break;

			// Any code other than 2, 5 or 4 is reported as "logged out"; for example 3 sends
			// {"s":"logged out"}.
			default:
				pm.put(STATUS, "logged out");
				break;
			}

			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					FullResponse response = sendRequest(SET_STATUS, pm);
					
					new StringBuilder("method:").append(SET_STATUS).append(" response:").append(response.response);
				}
			});

		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse json", e);
		}

	}

	/**
	 * Sends {"ts": status} right away; any exception while building the JSON is logged and nothing
	 * is sent.
	 */
	private void sendSetTextStatus(final String status) {
		
		try {
			final JSONObject pm = new JSONObject();
			pm.put(TEXT_STATUS, status);
	
			mExecutor.execute(new Runnable() {
	
				@Override
				public void run() {
					FullResponse response = sendRequest(SET_TEXT_STATUS, pm);
					
					new StringBuilder("method:").append(SET_TEXT_STATUS).append(" response:").append(response.response);
	
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	/**
	 * The first fetch runs after 3000 ms; from then on getBuddyList schedules itself again.
	 */
	private void sendGetBuddyListStatus() {
		mExecutor.execute(GET_BUDDY_STATUS, 3000, new Runnable() {
			
			@Override
			public void run() {
				getBuddyList();
			}

		});
	}

	/**
	 * Polls the buddy list with a conditional request. Each return path queues the next run
	 * 5*60*1000 = 300000 ms later, whether the account was missing, the status was not 200, the
	 * body was empty, the hash matched, or the list was processed.
	 */
	private void getBuddyList() {
		
		
		AccountManager am = AccountManager.get(context);
		Account account = Authenticator.getAccount(context);
		// Without an account there is nowhere to keep the date and hash, so the poll is only
		// rescheduled.
		if(am == null || account == null)
		{
			// retry later 
			mExecutor.execute(GET_BUDDY_STATUS, 5*60*1000, new Runnable() {
				
				@Override
				public void run() {
					getBuddyList();
				}
			});
			
			return;
		}
		List<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>();
		
		String lastCheckDate = am.getUserData(account, ACC_PRESENCE_LAST_DATE);
		if(!TextUtils.isEmpty(lastCheckDate))
		{
			// The date saved from the previous response is echoed back, so the server can reply
			// that nothing changed.
			headers.add(new FastPostHttpHeader("If-Modified-Since", lastCheckDate));
		}
		
		
		FullResponse response = sendRequest(GET_BUDDY_STATUS, null, headers);
			// Only 200 continues. A 304 Not Modified reply to the If-Modified-Since header also
			// takes this branch and just waits for the next poll.
			if(response.statusCode != 200)
			{
				Log.w(TAG, "get buddy list wrong response status:"+response.statusCode);

				// retry later 
				mExecutor.execute(GET_BUDDY_STATUS, 5*60*1000, new Runnable() {
					
					@Override
					public void run() {
						getBuddyList();
					}
				});
				
				return;
			}
			
			
			new StringBuilder("get buddy list lastCheckDate:").append(lastCheckDate).append("|date:").append(response.date)
			.append("|expires:").append(response.expires);

			
			// The date from the response is stored as-is and becomes the If-Modified-Since value
			// of the next request.
			if(!TextUtils.isEmpty(response.date))
			{
				am.setUserData(account, ACC_PRESENCE_LAST_DATE, response.date);
			}	
			
			// An expires value of "-1" is not stored, so the previously saved expiry stays in
			// place.
			if(!TextUtils.isEmpty(response.expires) && !("-1".equals(response.expires)))
			{
				saveExpireDate(am, account, response.expires);
			} 

			if(TextUtils.isEmpty(response.response))
			{		

				// retry later 
				mExecutor.execute(GET_BUDDY_STATUS, 5*60*1000, new Runnable() {
					
					@Override
					public void run() {
						getBuddyList();
					}
				});
				
				return;

			}

			// On the first run no hash is stored yet, so the body is always processed.
			String lastHash = am.getUserData(account, PRESENCE_LAST_MD5_HASH);
			String hash = StringUtils.md5(response.response);
			if(!StringUtils.isNullOrEmpty(lastHash) && lastHash.equals(hash))
			{
				// retry later 
				mExecutor.execute(GET_BUDDY_STATUS, 5*60*1000, new Runnable() {
					
					@Override
					public void run() {
						getBuddyList();
					}
				});
	
				return;
				
			}



			new StringBuilder("get buddy response: ").append(response.response);
			
			// The hash is saved before parsing, so a body that fails to parse is not parsed again
			// for as long as it stays unchanged.
			am.setUserData(account, PRESENCE_LAST_MD5_HASH, hash);

			try {
				JSONArray json = new JSONArray(response.response);

				String myLogin = UserProfileProvider.getMyProfile().getLogin();
				Map<String, PresenceInfo> infoMap = new HashMap<String, PresenceInfo>();

				// If two entries share a login, the later one overwrites the earlier in infoMap.
				for (int i = 0; i < json.length(); i++) {
					Status status = new Status(json.getJSONObject(i));
					infoMap.put(status.login, status);//for phone book storage
					
					
					// The user's own entry in the list carries their presence text, avatar
					// timestamp and video state back into the local profile, which is committed
					// and notified for each such entry.
					if (myLogin.equals(status.login)) {
						final IUserProfileEditor myProfileEditor = UserProfileProvider.getMyProfile().edit();
						myProfileEditor.setPresenceText(status.getPresenceText());
						myProfileEditor.setAvatarTimestamp(status.avatarLastChange);

						updateMyProfileVideo(myProfileEditor, status);
						
						myProfileEditor.commitAndNotify(context);
					}

				}
				// Reached only when the whole array parses; one bad element throws first and
				// nothing from this response is stored.
				mPhoneBookPresenceStorage.storePresenceInfo(infoMap);

			} catch (JSONException e) {
			} catch (ParseException e) {
			}

			// retry later 
			mExecutor.execute(GET_BUDDY_STATUS, 5*60*1000, new Runnable() {
				
				@Override
				public void run() {
					getBuddyList();
				}
			});

			return;

	}

	/**
	 * Acts only when the server's video timestamp differs from the profile's. It deletes the local
	 * video file and evicts both the server thumbnail URL and the local file URL from the image
	 * loader so neither stale copy is shown. The video file id becomes the user name when the
	 * server reports a video profile, otherwise "". It only edits the editor; the caller commits.
	 */
	private void updateMyProfileVideo(IUserProfileEditor editor, Status s)
	{
		IUserProfile me = UserProfileProvider.getMyProfile();
		if(me.getVideoTimestamp() != s.getVideoProfileLastChange())
		{		
			String myUri = VippieApplication.getSettings().getUserName();
			
			StringBuilder uri = new StringBuilder(VippieApplication.getWAServersProvider().createUri("/avatar/video/thumbnail"))
								.append("/").append(myUri);
			
			File lastVideo = new File(me.getVideoUri());
			if(lastVideo.exists())
			{
				lastVideo.delete();
			}
			
			String uriString = uri.toString();
			String cacheFileUrl = "file:/"+AvatarManager.getFileContactVideo(myUri).getPath();
			AppImageLoader.getInstance().removeFromCache(uriString);
			AppImageLoader.getInstance().removeFromCache(cacheFileUrl);
			
			editor.setProfileVideoTimestamp(s.getVideoProfileLastChange());
			
			if(s.hasVideoProfile)
			{
				editor.setVideoFileID(myUri);
			}
			else
			{
				editor.setVideoFileID("");
			}
			
		}
		
	}
	
	/**
	 * Parses the UTC expiry and stores it as epoch milliseconds. An expiry already in the past is
	 * replaced by now plus five minutes; for example, if it parses as 12:00 while the clock reads
	 * 12:10, 12:15 is stored. On a parse failure the previous value is kept.
	 */
	private void saveExpireDate(AccountManager am, Account account, String expire)
	{
		
		try {
			Date expireDate = DateAndTimeFormater.parseToDateFromUTC(expire);
			
			Date currentTime = Calendar.getInstance().getTime();
			
			if (expireDate.before(currentTime)) {
				Log.w(TAG, "Wrong expiration time. Set expiration to 5 minutes by default");
				
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MINUTE, 5);
				am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(c.getTimeInMillis()));
			} else {
				am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(expireDate.getTime()));
			}
			
		} catch (ParseException e) {
			Log.e(TAG, "ParseException", e);
		}				
		
	
	}
	
	/**
	 * Task that runs one SIP subscribe (true) or unsubscribe (false) off the caller's thread; a
	 * null URI does nothing, and errors from the SIP service are only logged.
	 */
	private class SubscribeForUserPresenceTask implements Runnable {
		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			if (null != mUri) {
				subscribe(mUri);
			}

		}

		private void subscribe(SipUri uri) {
			if (mSubscribe) {
				String.format("subscribing presence for uri: %s", uri);
			} else {
				String.format("unSubscribing presence from uri: %s", uri);
			}
			try {
				SipManager.getService().subscribeForPresence(uri, mSubscribe);
			} catch (Exception e) {
				Log.w(TAG, "Error while subscribing for presence: ", e);
			}

		}
	}

	/**
	 * Carries the status and text read when the task was created, not when it runs.
	 */
	private static class PublishMyPresenceTask implements Runnable {

		private int mPresenceStatus;
		private String mPresenceText;
		
		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}
		
		@Override
		public void run() {
			publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
		}
	};

	/**
	 * Returns true when nothing is stored, when the stored value is not a number, or when the
	 * stored time is not after now; a time equal to now counts as expired.
	 */
	private boolean isLastCheckExpired(AccountManager am, Account account)
	{
		boolean expired = true;
		String expireString = am.getUserData(account, ACC_PRESENCE_EXPIRE);
		if(!TextUtils.isEmpty(expireString))
		{
			try
			{
				Date expireDate = new Date(Long.parseLong(expireString));
				Date currentTime = Calendar.getInstance().getTime();
				
				expired = expireDate.after(currentTime) ? false : true;
			}
			catch(NumberFormatException e)
			{
				Log.w(TAG ,"Wrong expiration time. Return isLastCheckExpired as true");
			}
		} 
		return expired;
	}
	
	@Override
	public void onReady(ISipManager manager) {

	}

	/**
	 * A contact change requests a fresh buddy list after the usual 3000 ms delay.
	 */
	@Override
	public void onContacsChanged() {
		//request presence while contacts changed
		sendGetBuddyListStatus();
	}

	@Override
	public void onOpen(ISipManager manager) {
		// Let's register presence
		final IntentFilter presenceFilter = new IntentFilter();
		// Both actions are delivered to the receiver, but onReceive acts only on SIP_PRESENCE;
		// registration errors are only logged.
		presenceFilter.addAction("com.ccphone.pbx.SIP_PRESENCE");
		presenceFilter.addAction("com.ccphone.pbx.SIP_PRESENCE_NOTIFY");

		try {
			Utils.registerAppReceiver(context, mPresenceReceiver, new IntentFilter(presenceFilter));
		} catch (Exception e) {
			Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
		}

	}

	/**
	 * For a SIP_PRESENCE intent it parses EXTRA_URI and asks the web service for that user's last
	 * activity; the answer arrives later through notifyActiveChanged.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ccphone.pbx.SIP_PRESENCE".equals(action)) {
				try {
					
					SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
					 
					 sendGetLastActive(uri.getUser());
					 
				} catch (JSONException e) {
					Log.e(TAG, "Problem sending web presence refresh action", e);
				}
			}
		}	
		
	};

	/**
	 * Unlike close(), this only unregisters the receiver and sends no setLastActive.
	 */
	@Override
	public void onClose(ISipManager manager) {
		release();
	}

	@Override
	public void onAccounts(ISipManager manager) {}


	
	@Override
	public void onRegistrationStarted(ISipManager manager) {}

	@Override
	public void onRegistrationResult(ISipManager manager, int status, int previousStatus, String statusText) {
		// Publishes only on a change into 200, so repeated 200 results for the same registration
		// do not publish again.
		if (previousStatus != status && status == 200) {
			 // This requested will publish our presence
			publishMyPresence();
		}
	};
	
	/**
	 * Publishes my presence to sip server. Blocking call to remote API.
	 * 
	 * @param presenceStatus
	 *            presence status
	 * @param presenceText
	 *            status text
	 */
	private static void publishMyPresenceBlocking(int presenceStatus, String presenceText) {

		// Exceptions from the SIP service are logged so the executor task ends normally.
		try {
			SipManager.getService().publishMyPresence(presenceStatus, presenceText);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

	}
	
	@Override
	public void addPresenceListener(ISipPresenceListener listener) {}

	@Override
	public PresenceInfo getPresenceInfo(SipUri uri, long clientLastUpdateTime) {

		// Looks the user part up in the phonebook storage; a null URI gets the shared null
		// presence constant instead.
		if (null != uri) {
			return mPhoneBookPresenceStorage.getPresenceInfo(uri.getUser(), clientLastUpdateTime);
		} else {
			return getNullPresenceInfo();
		}
	}

	@Override
	public void refreshAllPresences() {
		sendGetBuddyListStatus();
	};

	@Override
	public void registerPresenceChangedReceiver(Context context, SipUri uri, long clientLastUpdateTime, BroadcastReceiver not) {

		new StringBuilder("registerPresenceChangedReceiver on uri:").append(uri);

		// Listens for the same "onPresenceChanged:<user>" action that notifyActiveChanged
		// broadcasts, then counts the subscription.
		Utils.registerAppReceiver(context, not, new IntentFilter("onPresenceChanged:" + uri.getUser()));
		
		subscribe(uri, clientLastUpdateTime);

	}

	@Override
	public void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver not) {

		new StringBuilder("unregisterPresenceChangedReceiver from uri:").append(uri);

		// The receiver is removed first, then the subscription count for the URI goes down.
		context.unregisterReceiver(not);
		
		unSubscribe(uri);
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {}

	@Override
	public void publishMyPresence() {

		// Sends no web status or text update; only the SIP publish is queued.
		publishMyPresence(false, false);
		
	}

	/**
	 * Publish my presence and use the current status from the profile
	 * @param setPresenceStatusService send a request to the server for update the presence status 
	 * @param setPresenceTextService send a request to the server for update the presence text
	 */
	@Override
	public void publishMyPresence(boolean setPresenceStatusService, boolean setPresenceTextService) {
		// The two web updates are optional, but the SIP publish is always queued, with status and
		// text read from the profile at the time of this call.
		final IUserProfile profile = UserProfileProvider.getMyProfile();

		if (setPresenceStatusService)
			sendSetStatus(profile.getPresenceStatus());	
		
		if (setPresenceTextService)
			sendSetTextStatus(profile.getPresenceText());

		// submit task executing blocking call in separate thread
		mExecutor.execute(new PublishMyPresenceTask(profile.getPresenceStatus(), profile.getPresenceText()));
	}

	private PresenceInfo getNullPresenceInfo() {
		return RlmiPresenceManager.NULL_PRESENCE_INFO;
	}

	/*
	 * Start section of request
	 */
	@Override
	public void open() {
		// The executor is started before any task is queued; the last-active post (4000 ms) and
		// buddy fetch (3000 ms) are delayed, and the receiver is registered right away.
		mExecutor.requestStart();
		sendSetLastActive();
		sendGetBuddyListStatus();
		init();
	}

	/**
	 * Shares the instance lock with release(), so registering and unregistering the receiver never
	 * overlap.
	 */
	private synchronized void init() {
		try {
			Utils.registerAppReceiver(context, mPresenceReceiver, new IntentFilter("com.ccphone.pbx.SIP_PRESENCE"));
		} catch (Exception e) {
			Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	@Override
	public void close() {
		// The last-active post is queued before the receiver is removed.
		sendSetLastActive();
		release();
	}

	/**
	 * The action string embeds the user, so only receivers registered for that user get the
	 * intent.
	 */
	private void notifyActiveChanged(String uri, int presenceStatus, long timestamp) {
		new StringBuilder("notifyActiveChanged:").append(uri).append(" status:").append(presenceStatus).append(" timestamp:").append(timestamp);

		Intent onPresenceChanged = new Intent("onPresenceChanged:" + uri);
		onPresenceChanged.putExtra("onPresenceChangedStatusExtra", presenceStatus);

		// The timestamp extra is added only when positive; for example a timestamp of 0 sends just
		// the status extra, so receivers can tell that no time is known.
		if (timestamp > 0l) {
			onPresenceChanged.putExtra("onPresenceChangedTimestampExtra", timestamp);
		}

		context.sendBroadcast(onPresenceChanged);
	}

	/**
	 * The first receiver for a URI queues a SIP subscribe and sets the count to 1. Later ones only
	 * raise the count and at once get a broadcast from the local last-active storage, so they need
	 * not wait for a new notify; for example, a second receiver makes the count 2 and gets the
	 * cached status.
	 */
	private void subscribe(final SipUri uri, final long clientLastUpdateTime) {
		final Integer currentSubcribers  = mSubscribers.get(uri);
		Integer subscribers = currentSubcribers  != null ? currentSubcribers : 0;
		
		if(subscribers == 0){
			mExecutor.execute(new SubscribeForUserPresenceTask(uri, true));
			mSubscribers.put(uri, 1);
			
		}else{
			mSubscribers.put(uri, subscribers + 1);
			//renew presence status without notification wait
			PresenceInfo presenceInfo = mLocalPresenceStorage.getPresenceInfo(uri.getUser(), clientLastUpdateTime);
			notifyActiveChanged(uri.getUser(), presenceInfo.getPresenceStatus(), presenceInfo.getPresenceTimestamp());
		}
		
	}

	/**
	 * A count above 1 is lowered; at 1 the SIP unsubscribe is queued and the entry removed; with
	 * no entry nothing happens, so extra calls never push the count below zero.
	 */
	private void unSubscribe(final SipUri uri) {
		final Integer currentSubcribers = mSubscribers.get(uri); 
		Integer subscribers = currentSubcribers != null ? currentSubcribers : 0;
		
		if(subscribers > 1){
			mSubscribers.put(uri, subscribers - 1);
		}else if(subscribers == 1){
			mExecutor.execute(new SubscribeForUserPresenceTask(uri, false));
			mSubscribers.remove(uri);
		}

	}

	
	/**
	 * Errors while unregistering, such as for a receiver not registered, are only logged.
	 */
	private synchronized void release() {

		try {
			context.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w(TAG, "Unregistering presence receiver");
		}

	}
	
	@Override
	public void setSettingsPrivacyListener(SettingsPrivacyListener listener) {
		// May be null; each callback helper checks before calling it.
		mSettingsPrivacyListener = listener;
	}

	@Override
	public void sendSettingsPrivacy(Privacy privacy) {
		
		try {
			// The Privacy object is serialised with Gson and re-parsed into an org.json object
			// because sendRequest takes a JSONObject.
			String json = new GsonBuilder().create().toJson(privacy);
			final JSONObject jsonObject = new JSONObject(json);
	
			mExecutor.execute(new Runnable() {
	
				@Override
				public void run() {
					FullResponse response = sendRequest(SET_SETTINGS, jsonObject);
					
					// Any status but 200 is passed on to the listener together with the full
					// response.
					if(response.statusCode == 200 ) {
						handleSendSettingsPrivacyResponseSuccessful();
					} else {
						onErrorSettingsPrivacy(response);
					}
					
					new StringBuilder("WebPresence: ").append(SET_SETTINGS).append(" response: ").append(response.response);
					
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			// When building the request fails, the listener gets an empty response on the calling
			// thread, whereas network results arrive on the executor thread.
			FullResponse emptyResponse = FullResponse.getEmptyResponse();
			onErrorSettingsPrivacy(emptyResponse);
		}
	}



	@Override
	public void getSettingsPrivacy() {
		
		try {
	
			mExecutor.execute(new Runnable() {
	
				@Override
				public void run() {
					FullResponse response = sendRequest(GET_SETTINGS, null);
					
					if(response.statusCode == 200) {
						Privacy privacy;
						try {
							// A body that Gson cannot map to Privacy is reported as an error with
							// the original response.
							privacy = new GsonBuilder().create().fromJson(response.response, Privacy.class);
						} catch (JsonParseException e) {
							Log.w(TAG, "Cannot parse settings response", e);
							onErrorSettingsPrivacy(response);
							return;
						}
						handleGetSettingsPrivacyResponse(privacy);
					} else {
						onErrorSettingsPrivacy(response);
					}
					
					new StringBuilder("WebPresence: ").append(GET_SETTINGS).append(" response: ").append(response.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			FullResponse emptyResponse = FullResponse.getEmptyResponse();
			onErrorSettingsPrivacy(emptyResponse);
		}
		
	}
	
	private void handleGetSettingsPrivacyResponse(Privacy privacy) {
		if(mSettingsPrivacyListener != null) {
			mSettingsPrivacyListener.handleGetResponse(privacy);
		}
	}
	
	private void onErrorSettingsPrivacy(FullResponse response){
		if(mSettingsPrivacyListener != null) {
			mSettingsPrivacyListener.onError(response);
		}
	}
	
	private void handleSendSettingsPrivacyResponseSuccessful() {
		if(mSettingsPrivacyListener != null){
			mSettingsPrivacyListener.handleSendResponseSuccessful();
		}
	}
	
	/**
	 * Callbacks for server replies run on the executor thread, and callbacks for setup failures
	 * run on the caller's thread.
	 */
	public interface SettingsPrivacyListener{
		void handleGetResponse(Privacy privacy);
		void handleSendResponseSuccessful();
		void onError(FullResponse response);
	}
	
	/**
	 * Fires a buddy-list fetch, a last-active post, a last-active lookup for a fixed login and a
	 * fixed text status in one go; the JSONException from the lookup is the only one handled here.
	 */
	public void test() {
		sendGetBuddyListStatus();
		
		sendSetLastActive();
		try {
			sendGetLastActive("1234567");
			
			String status = "test anna nowak teraz dziala";
			sendSetTextStatus(status);
			
		
		} catch (JSONException e) {
			Log.e("WebPresenceManager", "Problem sending w pweb presence action", e);
		}
		
	}
	

}
