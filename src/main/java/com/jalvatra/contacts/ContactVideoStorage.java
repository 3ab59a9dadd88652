/*
 * Keeps per-video data in a private SharedPreferences file, storing each value under a fixed
 * prefix joined to the video file id. It also keeps an in-memory seen map that is lost when the
 * process ends. One lazily created singleton, built from the application context, serves all
 * callers. Timestamps and URIs are written through the put overloads, each committing
 * synchronously. They are read back with a default of 0 or an empty string.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

import unique.packagename.VippieApplication;

/**
 * Stores information about video profiles (uris, what is seen, timestamp of last change)
 */
@Deprecated
public class ContactVideoStorage 

{
	private static final String KEY_LAST_CHANGE = "KEY_LAST_CHANGE";
	private static final String KEY_VIDEO_THUMB_URI = "KEY_VIDEO_THUMB_URI";
	private static final String KEY_VIDEO_URI = "KEY_VIDEO_URI";
	/**
	 * 0 means no change has been recorded; isNewVideo is true only for a stored value above it.
	 */
	private static final long LAST_CHANGE_EMPTY = 0; 
	private SharedPreferences mPref;
	private HashMap<String, Boolean> isVideoSeenMap;
	
	private static ContactVideoStorage instance; 
	

	
	
	public static ContactVideoStorage getInstance() 
	{
		// Created on the first call, using the application context.
		if (instance == null) instance = new ContactVideoStorage(VippieApplication.getContext());
		return instance;
	}
	
	
	private ContactVideoStorage(Context context) 
	{
		isVideoSeenMap = new HashMap<String, Boolean>();
		mPref = context.getSharedPreferences("ContactVideoStorage", Context.MODE_PRIVATE);
	}

	public void setVideoProfileLastChange(String fileId, long time)
	{
		put(KEY_LAST_CHANGE, fileId, time);
	}
	
	public long getVideoProfileLastChange(String fileId)
	{
		// The key is the prefix joined directly to the id, so KEY_LAST_CHANGE with id "abc" gives
		// "KEY_LAST_CHANGEabc".
		return mPref.getLong(KEY_LAST_CHANGE + fileId, LAST_CHANGE_EMPTY);
	}
	
	public boolean isNewVideo(String fileId) {		
		return getVideoProfileLastChange(fileId) > LAST_CHANGE_EMPTY;		
	}
	
	public void setVideoSeen(String fileId, boolean isSeen) 
	{
		isVideoSeenMap.put(fileId, isSeen);
	}
	
	public boolean isVideoSeen(String fileId) {
		Boolean seen = isVideoSeenMap.get(fileId);
		// Ids that were never set count as seen.
		if (seen == null) {
			return true;
		}
		return seen;
	}
	

	public void setVideoProfileThumbUri(String fileId, String fileName)
	{
		put(KEY_VIDEO_THUMB_URI, fileId, fileName);
	}
	
	public void setVideoProfileUri(String fileId, String fileName)
	{
		put(KEY_VIDEO_URI, fileId, fileName);
	}
	
	public String getVideoProfileThumbUri(String fileId)
	{
		return mPref.getString(KEY_VIDEO_THUMB_URI+fileId, "");
	}
	
	public String getVideoProfileUri(String fileId)
	{
		return mPref.getString(KEY_VIDEO_URI+fileId, "");
	}
	
	public File getVideoProfileFile(String fileId) 
	{
		String uriStr = getVideoProfileUri(fileId);
		if (uriStr.startsWith("file:///")) {
			return new File(uriStr.replaceFirst("file://", ""));
		} else {
			return new File(uriStr.replaceFirst("file:", ""));
		}
	}
	
	private void put(String key, String fileId, boolean value) 
	{
		SharedPreferences.Editor editor = this.mPref.edit();
		editor.putBoolean(key + fileId, value);
		// commit writes synchronously, so the caller waits until the value is stored.
		editor.commit();
	}
	
	private void put(String key, String fileId, long value) 
	{
		SharedPreferences.Editor editor = this.mPref.edit();
		editor.putLong(key + fileId, value);
		editor.commit();
	}
	
	private void put(String key, String fileId, String value) 
	{
		SharedPreferences.Editor editor = this.mPref.edit();
		editor.putString(key + fileId, value);
		editor.commit();
	}
	

}
