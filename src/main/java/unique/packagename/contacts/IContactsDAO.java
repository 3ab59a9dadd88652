/*
 * Contract for finding a Contact by phone number, login, contact id, lookup key, SIP URI or event.
 * Most lookups come in pairs: one returns the Contact directly, and the other hands it to an
 * IContactLoaderCallback. It also resolves a contact URI to an id and string pair and sets a
 * contact's favorite flag.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.data.EventData;

public interface IContactsDAO {

    public Contact fetchByPhoneNumber(String phone, boolean forceReload);
    public void fetchByPhoneNumber(String phone,  final boolean forceReload, final IContactLoaderCallback callback);

    /**
     * The direct form takes both a login and a number, while the callback form below takes only a
     * login.
     */
    public Contact fetchByLoginOrPhoneNumber(String login,  String number, boolean forceReload);
    public void fetchByLoginOrPhoneNumber(String login, final boolean forceReload, final IContactLoaderCallback callback);

    public Contact fetchByContactId(Long id);
    public void fetchByContactId(final Long id, final IContactLoaderCallback callback);

    public Contact fetchByLookupKey(String lookupKey);
    public void fetchByLookupKey(final String lookupKey, final IContactLoaderCallback callback);

    public Contact fetchBySipUri(SipFormattedUri sipFormattedUri);

    @Nullable
    public void fetchByEvent(EventData event, final boolean forceReload, final IContactLoaderCallback callback);
    @Nullable
    public Contact fetchByEvent(EventData event, final boolean forceReload);

    public Pair<Long, String> fetchContactIdFromUri(Uri contactUri);

    public void setContactFavorite(Context context, long contactId, final boolean favorite);

    /**
     * Delivers a contact id and a number through two separate methods.
     */
    public interface IExternalIntentInfoCallback {

        public void getContactId(long contactId);

        public void getNumber(String number);
    }
}
