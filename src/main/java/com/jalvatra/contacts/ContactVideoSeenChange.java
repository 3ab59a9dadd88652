package com.jalvatra.contacts;

/**
 * EventBus event: the seen state of the contact video with this file id changed.
 */
public class ContactVideoSeenChange {

	public final String fileId;

	public ContactVideoSeenChange(String fileId) {
		this.fileId = fileId;
	}
}
