/*
 * Maps number prefixes to DNS host names with a PrefixTree. The source JSON is also kept in the
 * Android account's user data under ACC_SERVER_LIST. The tree is built lazily: the first lookup
 * loads it from the account, or uses an empty tree when there is no account. setServers writes the
 * account data and rebuilds the tree, and clear wipes both, so the next lookup reloads.
 */
package com.jalvatra.sip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;
import com.jalvatra.util.PrefixTree;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

class SipServersStorage {
	
	private static final String ACC_SERVER_LIST = "sip.serverList";
	private PrefixTree prefixTree;
	
	/**
	 * True only while the tree has not been built. A tree built from empty or invalid JSON counts
	 * as not empty.
	 */
	public boolean isEmpty() {
		return prefixTree == null;
	}
	
	
	String getMatchedHost(String number) {
		if(prefixTree == null) {
			Context context = VippieApplication.getContext();
			
		 
			if(Authenticator.hasAccount(context)) {
				AccountManager manager = AccountManager.get(context);
				Account account = Authenticator.getAccount(context);
				String servers = manager.getUserData(account, ACC_SERVER_LIST);
				
				loadServers(servers);
			} else {
				prefixTree = new PrefixTree();
			}
		}
		
		return prefixTree.searchObject(number);
	}

	/**
	 * Each entry needs both "prefix" and "dns". A parse error stops the loop but keeps the entries
	 * already inserted. For example, if the second of three entries has no "dns", only the first
	 * is loaded.
	 */
	private void loadServers(String servers) {
		prefixTree = new PrefixTree();
		
		if(!TextUtils.isEmpty(servers)) {
			JSONArray array;
			try {
				array = new JSONArray(servers);
				
				for(int i = 0; i < array.length(); i++) {
					String prefix = array.getJSONObject(i).getString("prefix");
					String dns_name = array.getJSONObject(i).getString("dns");
					prefixTree.insert(prefix, dns_name);
				}
			} catch (JSONException e) {
				Log.e("Cannot parse servers from json", e);
			}
		}
	}

	public void setServers(String serversJSON) {
		Context context = VippieApplication.getContext();
		
	 
		// Without an account the list lives only in memory, and is lost once clear runs or the
		// object is recreated.
		if(Authenticator.hasAccount(context)) {
			Account account = Authenticator.getAccount(context);
			AccountManager manager = AccountManager.get(context);

			manager.setUserData(account, ACC_SERVER_LIST, serversJSON);
		} 
		
		loadServers(serversJSON);
	}
	
	public void clear() {
		// Setting this to null makes the next getMatchedHost reload from the account. That reload
		// reads the "" written below and gives an empty tree.
		prefixTree = null;
		Context context = VippieApplication.getContext();
	
	 
		if(Authenticator.hasAccount(context)) {
			Account account = Authenticator.getAccount(context);
			AccountManager manager = AccountManager.get(context);
			manager.setUserData(account, ACC_SERVER_LIST, "");
		} 
	}
}
