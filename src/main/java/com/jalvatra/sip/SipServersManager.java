/*
 * Keeps a list that maps number prefixes to SIP hosts, plus a TURN domain, both fetched from the
 * web API's balancing endpoint and cached in a private file. init either parses the cached file or
 * starts a refresh. A refresh runs getServersRequest on a ThreadWithResult, and a result setter
 * applies the outcome. After a successful fetch, checkServerAfterUpdate writes the TURN settings,
 * switches the SIP server if the user's matched host changed, and reopens the SIP manager or
 * updates the account. isSyncing keeps two refreshes from overlapping, and the single instance is
 * created on first use.
 */
package com.jalvatra.sip;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.IResultSetter;
import unique.packagename.http.ThreadWithResult;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FileUtils;

public class SipServersManager {
	
	private static final String TAG = "SipServersManager";
	
	private static final String serversLink = "/balancing.ashx";
	/**
	 * The counter starts here and is incremented before the check. With the limit at 0, the
	 * counter becomes 1, which exceeds it, so a filled storage does not skip the refresh.
	 */
	private static final int MAX_SERVER_COUNT = 0;
	private static final String serversFile = "vservlist";
	/**
	 * Appended to the fetched TURN host, so a host "h" is stored as "h:3490".
	 */
	private static final String TURN_PORT = "3490";
	
	private SipServersStorage mStorage = new SipServersStorage();
	private String mTurnDomain = "";
	private int mServersCounter = 0;
	/**
	 * Set true before the worker starts and cleared by the result setter, once any settings update
	 * has finished.
	 */
	private Boolean isSyncing = false;
	private Boolean mServersThreadResult;
	
	private static SipServersManager sInstance = null;
	
	public static SipServersManager getInstance() {
		if (sInstance == null)
			sInstance = new SipServersManager();
		
		return sInstance;
	}
	
	private SipServersManager() {
		mServersCounter = MAX_SERVER_COUNT;
	}
	
	private class ServersUpdateThread extends ThreadWithResult {
		public void run() {
			Boolean result = getServersRequest();
			setter.setResult(result);
		}
	}

	/**
	 * When true, only the cached file is parsed. There is no network call and settings are not
	 * touched, and a missing or bad file is logged. The method returns 0 in both branches.
	 */
	public int init(Boolean preReadfromFile) {
		
		Log.i(TAG, "called init(), serverCounter: " + mServersCounter);
		
		if (preReadfromFile) {
			String json = readJsonFromFile();
			try {
				parseServersResponseAndPut(json);
			} catch (JSONException e) {
				Log.e(TAG, "problem parsing servers for push", e);
			}
		} else {
			doServersCheckIfNeeded();
		}
		
		return 0;
	}
	
	private synchronized void doServersCheckIfNeeded() {
		
		mServersCounter ++;
		
		if (!mStorage.isEmpty() && !(mServersCounter > MAX_SERVER_COUNT) && !(mServersCounter == 0)) {
			return;
		}

		// When this setting is on, the refresh stops before any network request.
		if (VippieApplication.getSettings().isTurnFromApiDisabled())
			return;
		
		handleServersCheck();
	}
	
	private void handleServersCheck() {
		// The test and the set happen under one lock. A call made while a fetch is running is
		// logged and dropped, not queued.
		synchronized (isSyncing) {
			if (isSyncing) {
				dropNewSync();
				return;
			}
			
			isSyncing = true;
		}
		
		IResultSetter resultSetter = new IResultSetter(){
			@Override
			public void setResult(Boolean success) {
				// On the worker thread, settings are applied before isSyncing is cleared, so a new
				// refresh cannot start in the middle. A false result applies nothing.
				mServersThreadResult = success;
				
				if(mServersThreadResult)
					checkServerAfterUpdate();
				
				synchronized (isSyncing) {
					isSyncing = false;
				}
			}
		};
		
		ServersUpdateThread updateThread = new ServersUpdateThread();
		updateThread.setResultSetter(resultSetter);
		updateThread.start();
	}

	private void dropNewSync() {
		Log.e(TAG, "sync in progress droping new request!");
	}

	/**
	 * Must run after parsing so that mTurnDomain and the storage hold the new response.
	 * Not synchronized: it calls into VippieApplication's class lock (register), which is held
	 * while init takes this object's lock, so holding both here deadlocks the two threads.
	 */
	private void checkServerAfterUpdate() {
		boolean reRegisterAccount = false;
		boolean reOpenSipManager = false;
		
		Settings settings = VippieApplication.getSettings();
		String oldServer = settings.getSipServer();
		String userName = settings.getUserName();
		String newServer = getHostForLogin(userName);

		new StringBuilder().append("server old: ").append(oldServer).append("new: ").append(newServer);
		new StringBuilder().append("turn server : ").append(mTurnDomain);
	
		// This reads the old TURN value before putTurnIntoSettings overwrites it. For example, an
		// old "" and a new "h:3490" differ, so the SIP manager is reopened.
		String oldTurn = settings.getTurnServer();
		putTurnIntoSettings();
		
		reOpenSipManager = !mTurnDomain.equals(oldTurn);
		
		// An empty match is ignored. oldServer is dereferenced here, so the stored SIP server must
		// not be null.
		if (!TextUtils.isEmpty(newServer) && !oldServer.equals(newServer)) {
			new StringBuilder().append("server changed, will reregister, old: ").append(oldServer).append(" new: ").append(newServer);
			settings.setSipServer(newServer);
			reRegisterAccount = true;
		}

		// A reopen wins over a server change. The new server is already in settings, so the full
		// close, open and register also picks up the new host, and createOrModifyAccount runs only
		// when the TURN value is unchanged.
		if (reOpenSipManager) {
			VippieApplication.getSipManager().close();
			try {
				VippieApplication.getSipManager().open(false);
				VippieApplication.register();
			} catch (ISipManager.SipManagerException e) {
				Log.e(TAG, "Problem starting sipManager");
			}
		} else if (reRegisterAccount) {
			VippieApplication.getSipManager().createOrModifyAccount();
		}
		
		mServersCounter = 0;
	}
	
	private void putTurnIntoSettings() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_enabled_turn").setValue(hasTurn());
		editor.get("settings_key_forced_turn").setValue(hasTurn());
		editor.get("settings_key_turn_server").setValue(mTurnDomain);
		// TURN is enabled and forced together with the domain. STUN is disabled when a TURN domain
		// exists and set to discover when there is none.
		editor.get("settings_key_stun_mode").setValue(hasTurn() ? Settings.StunMode.DISABLED : Settings.StunMode.DISCOVER_STUN);
		editor.commit();
	}
	
	private boolean hasTurn() {
		return !TextUtils.isEmpty(mTurnDomain);
	}

	String getHostForLogin(String login) {
		Settings settings = VippieApplication.getSettings();
		String serverAdress = null;

		// isLocalDialingPlanEnabled always returns true, so the prefix lookup is always used. If
		// nothing matches, the current SIP server is kept.
		if(isLocalDialingPlanEnabled(login, settings)) {
			serverAdress = mStorage.getMatchedHost(login);
			serverAdress = TextUtils.isEmpty(serverAdress) ? settings.getSipServer() : serverAdress;
		} else {
			serverAdress = settings.getSipServer();
		}

		return serverAdress;
	}

	private static boolean isLocalDialingPlanEnabled(String login, Settings settings) {
		return true;
	}
	
	private static boolean isForcingLocalServerEnabled(String login, Settings settings) {
		return settings.isForcingRegServerEnabled() && login.equals(settings.getUserName());
	}

	private static boolean isForcingCustomServerEnabled(String login, Settings settings) {
		return settings.isForceCallServerEnabled() && !login.equals(settings.getUserName());
	}

	// get servers from webservice
	private boolean getServersRequest() {
		
		Log.i(TAG, "reading servers from webserver");
		FastPostHttp http = new FastPostHttp();
		String json = "";
		
		try {
			// A network or request failure returns false at once, without falling back to the
			// cached file.
			json = http.request(null, VippieApplication.getWAServersProvider().createUri(serversLink));
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		}
		
		// A response shorter than 10 characters is replaced by the cached copy. If that file
		// cannot be read either, the empty string fails to parse below and the method returns
		// false.
		if (json.length() < 10) {
			json = readJsonFromFile();
		}
					
		try {
			parseServersResponseAndPut(json);
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			return false;
		}
		
		// Written only after parsing succeeds, so the cache only ever holds JSON that parsed.
		saveJsonToFile(json);
		Log.i(TAG, "reading servers from webserver done");
		return true;
	}

	private void parseServersResponseAndPut(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		// A missing "servers" key throws before mTurnDomain changes, which leaves the previous
		// TURN domain in place.
		mStorage.setServers(response.getString("servers"));
		mTurnDomain = parseTurnResponse(json);
	}

	/**
	 * Returns "" when there is no "turn" key, which hasTurn treats as no TURN.
	 */
	private String parseTurnResponse(String json) {
		String turn = "";
		try {
			JSONObject j = new JSONObject(json);
			turn = j.getString("turn") + ":" + TURN_PORT;
		} catch (JSONException e) {
			turn = "";
		}
		return turn;
	}
	
	private int saveJsonToFile(String json) {
		// saving servers to file
		
		FileOutputStream fis = null;
		try {
			fis = VippieApplication.getContext().openFileOutput(serversFile, Context.MODE_PRIVATE);
			fis.write(json.getBytes());
			fis.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			FileUtils.closeQuietly(fis);
		}
		return 0;
		
	}
	
	private String readJsonFromFile() {
		FileInputStream fis = null;
		String json = "";
		try {
			fis = VippieApplication.getContext().openFileInput(serversFile);
			InputStreamReader i = new InputStreamReader(fis);
			char[] a = new char[fis.available()];
			i.read(a);
			json = new String(a);
			i.close();
			fis.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		} finally {
			FileUtils.closeQuietly(fis);
		}
		return json;
	}
	
	/**
	 * Empties the TURN domain and the stored list, including the account copy, so the next lookup
	 * reloads from the now-empty account data.
	 */
	public void clearServersList() {
		mTurnDomain = "";
		mStorage.clear();
	}
	

}
