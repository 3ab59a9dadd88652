package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

/**
 * Receives the result of an asynchronous IContactsDAO lookup; the contact is null when nothing
 * matched.
 */
public interface IContactLoaderCallback {

    public void onContactLoaded(Contact contact);
}
