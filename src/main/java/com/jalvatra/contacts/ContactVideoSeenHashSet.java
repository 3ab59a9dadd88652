package com.jalvatra.contacts;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

/**
 * The set holds ids of videos not yet seen, so any id absent from it counts as seen.
 */
public class ContactVideoSeenHashSet {

	private static ContactVideoSeenHashSet instance;
	private HashSet<String> seenVideoFileIdsSet;

	public static ContactVideoSeenHashSet getInstance() {
		if (instance == null) {
			instance = new ContactVideoSeenHashSet();
		}
		return instance;
	}

	private ContactVideoSeenHashSet() {
		seenVideoFileIdsSet = new HashSet<String>();
	}

	/**
	 * Nothing happens for an empty id or when the state would not change. The event is posted
	 * after the set is updated.
	 */
	public void setVideoSeenAndPublish(String fileId, boolean isSeen) {
		if (!TextUtils.isEmpty(fileId) && isVideoSeen(fileId) != isSeen) {
			if (isSeen) {
				seenVideoFileIdsSet.remove(fileId);
			} else {
				seenVideoFileIdsSet.add(fileId);
			}
			publish(fileId);
		}
	}

	public boolean isVideoSeen(String fileId) {
		return !seenVideoFileIdsSet.contains(fileId);
	}

	public void publish(String fileId) {
		ContactVideoSeenChange event = new ContactVideoSeenChange(fileId);
		EventBus.getDefault().post(event);
	}
}
