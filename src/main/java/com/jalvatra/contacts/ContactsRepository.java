package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import unique.packagename.util.IImageRepository.IImageRepositoryCallback;

/**
 * The app's view of the address book: its contacts, their photos, the screen that adds one, and
 * listeners told when the contacts change.
 */
public interface ContactsRepository {

	interface ContactsListener {
		void onContacsChanged();
	}

	void registerListener(ContactsListener listener);

	Contact[] fetch();

	/**
	 * Returns the photo at once when it is at hand; otherwise null, and the callback gets it once
	 * loaded.
	 */
	Bitmap getContactPhoto(Contact contact, IImageRepositoryCallback<Contact> callback);

	Intent requestAddNew();
}
