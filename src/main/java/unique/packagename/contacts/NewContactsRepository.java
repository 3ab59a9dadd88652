/*
 * Implements the contacts repository on the Android Contacts provider, using the resolver
 * inherited from ContactsRepositoryImpl and overriding its hooks. androidCache fills a Cache with
 * every contact sorted by name plus maps by id and lookup key, and andoridFetch loads one contact
 * with its numbers. The key and id converters translate between lookup keys and row ids. Searches
 * by number and name return contact-id arrays from LIKE queries. Photos come from two
 * ImageRepository instances, one keyed by Contact and one by Phone, whose loaders open the
 * provider's photo stream; the Contact one is cleared when contacts change. Deletion and starring
 * write back to the provider.
 */
package unique.packagename.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.util.IImageRepository.IImageRepositoryCallback;
import unique.packagename.util.ImageRepository;
import unique.packagename.util.ImageRepository.IImageLoader;

/**
 * Contacts repository operating on native Android Contacts storage
 */
@Deprecated
class NewContactsRepository extends ContactsRepositoryImpl {
    /**
     * Photos keyed by Contact; emptied in onContactsChanged.
     */
    private final ImageRepository<Contact> mImageRepository;
    /**
     * Photos keyed by Phone; onContactsChanged does not clear this one.
     */
    private final ImageRepository<Phone> mPhonesImageRepository;

    /**
     * Default constructor
     */
    NewContactsRepository() {
        Log.d("NewContactsRepository instance");
        // Java cannot create a generic array, so a raw IImageLoader array is built and assigned
        // unchecked.
        IImageLoader<Contact>[] loaders = new IImageLoader[]{new ImageLoader()};
        mImageRepository = new ImageRepository<>(loaders);

        IImageLoader<Phone>[] phoneLoaders = new IImageLoader[]{new SinglePhoneAvatarManagerImageLoader(), new SinglePhoneImageLoader()};
        mPhonesImageRepository = new ImageRepository<>(phoneLoaders);
    }

    @Override
    public Uri getAndroidContactsUri() {
        return Contacts.CONTENT_URI;
    }

    @Override
    protected long getAndroidIdForKey(String key) {
        // Stays -1 when the cursor is null or the lookup key matches no contact.
        long id = -1;
        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
        Cursor c = resolver.query(lookupUri, new String[]{BaseColumns._ID}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    @Override
    protected String getAndroidKeyForId(long id) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        // Stays null when no contact has this id.
        String lookupKey = null;
        Cursor c = resolver.query(uri, new String[]{Contacts.LOOKUP_KEY}, null, null, null);
        if (c.moveToFirst()) {
            lookupKey = c.getString(0);
        }
        c.close();
        return lookupKey;
    }

    @Override
    protected Contact andoridFetch(long id, Contact contact) {
        Uri personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        Cursor cursor = resolver.query(personUri,
                new String[]{Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER},
                null, null, null);
        if (cursor.moveToFirst()) {
            // A Contact is created only when the caller passes none and the row exists. When no
            // row matches, the argument comes back unchanged, possibly null.
            if (contact == null) {
                contact = new Contact();
                contact.setId(id);
            }
            contact.setDisplayName(cursor.getString(0));
            // Phone rows are queried only when HAS_PHONE_NUMBER is non-zero, which saves a second
            // query for contacts without numbers.
            if (cursor.getInt(1) != 0) {
                fetchPhoneNumbers(id, contact);
            }
        }
        cursor.close();
        return contact;
    }

    @Override
    public Bitmap getContactPhoto(Contact contact, IImageRepositoryCallback<Contact> callback) {
        Bitmap bitmap = null;

        // A null contact or one with id -1 gets null without touching the repository; otherwise
        // the result is whatever requestImage returns, with the callback passed along.
        if (contact != null && contact.getId() != -1L) {
            bitmap = mImageRepository.requestImage(contact, callback);
        }

        return bitmap;
    }

    @Override
    public Bitmap getContactPhoto(Phone phone, IImageRepositoryCallback<Phone> callback) {
        Bitmap bitmap = null;
        if (phone != null) {
            bitmap = mPhonesImageRepository.requestImage(phone, callback);
        }
        return bitmap;
    }

    @Override
    public long[] fetchByNumber(String number) {
        // Prefix match on the number as given and with a leading plus, so 4812 matches 481255 and
        // +481255. There is one row per matching phone, so a contact with two matching numbers
        // appears twice, ordered by contact id. A % or _ in the input acts as a wildcard.
        String[] selArgs = {number + "%", "+" + number + "%"};
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                selArgs, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        long[] result = new long[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            result[i++] = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    @Override
    public long[] fetchByName(String query) {
        Uri uri = Contacts.CONTENT_URI;
        String[] selectArgs = null;
        String selection = null;
        // When isEmptyOrNull rejects the query, no selection is applied and every contact id is
        // returned. Otherwise names match at their start or at the start of any later
        // space-separated word: ann finds Anna Smith through ann% and Mary Ann through % ann%.
        // Results are ordered by display name.
        if (!isEmptyOrNull(query)) {
            selection = Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ?";
            selectArgs = new String[]{query + "%", "% " + query + "%"};
        }
        Cursor cursor = resolver.query(uri, new String[]{Contacts._ID}, selection, selectArgs, Contacts.DISPLAY_NAME);
        long[] result = new long[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            result[i++] = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    protected void fetchPhoneNumbers(long id, Contact contact) {
        // Uses the application-wide resolver rather than the inherited field. The id is a long, so
        // it is joined directly into the where clause, and rows come back ordered by phone type.
        ContentResolver cr = VippieApplication.getContentResolverStatic();
        String[] proj = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id;
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, where, null, ContactsContract.CommonDataKinds.Phone.TYPE);
        if (phones != null) {
            while (phones.moveToNext()) {
                contact.addPhone(com.jalvatra.contacts.Phone.newNativePhone(phones.getString(0), phones.getInt(1)));
            }
            phones.close();
        }
    }

    @Override
    protected void androidCache(Cache cache) {
        // First pass: every contact, ordered by upper-cased name with localized collation, so
        // cache.contacts is the alphabetical list.
        Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[]{BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.STARRED},
                null, null, "UPPER(" + Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
        // A capacity of twice the row count keeps the maps under the default 0.75 load factor, so
        // they do not rehash while filling. A repeated lookup key overwrites the earlier entry.
        cache.map = new HashMap<>(cursor.getCount() * 2);
        cache.lookupMap = new HashMap<>(cursor.getCount() * 2);
        cache.contacts = new Contact[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            Contact contact = new Contact();
            contact.setId(cursor.getLong(0));
            contact.setDisplayName(cursor.getString(1));
            contact.setFavorite((cursor.getInt(3) > 0));
            String key = cursor.getString(2);
            cache.contacts[i++] = contact;
            cache.lookupMap.put(key, contact);
            cache.map.put(contact.getId(), contact);
        }
        cursor.close();
        Contact contact = null;
        // Second pass: all phone rows sorted by contact id, then type, so the rows of one contact
        // are consecutive and the map lookup runs once per contact rather than once per row.
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL}, null, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contact == null || contact.getId() != id) {
                    contact = cache.map.get(id);
                }
                // Rows are skipped when their number is empty or when their contact id was not
                // seen in the first pass, such as a contact added between the two queries.
                if (contact != null && !TextUtils.isEmpty(cursor.getString(1))) {
                    contact.addPhone(com.jalvatra.contacts.Phone.newNativePhone(cursor.getString(1), cursor.getInt(2)));
                }
            }
            cursor.close();
        }

        // The number-to-contact map starts empty on each rebuild.
        cache.numberContact = new HashMap<>();
    }

    private void fetchVippieImNumbers(Cache cache) {
        Cursor imCursor = null;
        try {
            String[] args = new String[]{"vnd.android.cursor.item/im", "%CC Phone%"};
            imCursor = resolver.query(Data.CONTENT_URI,
                    new String[]{Data.CONTACT_ID, Data.DATA1, Data.LOOKUP_KEY},
                    Data.MIMETYPE + " = ? AND " + Data.DATA6 + " LIKE ?", args, Data.CONTACT_ID);

            cache.lookupMapVippie = new HashMap<>(imCursor.getCount());
            Contact contact = null;
            while (imCursor.moveToNext()) {
                long contactId = imCursor.getLong(0);
                if (contact == null || contact.getId() != contactId) {
                    contact = cache.map.get(contactId);
                }
                if (contact != null) {
                    String normalizedImHandle = imCursor.getString(1);
                    Log.e("NewContacts " + normalizedImHandle);
                    String lookupKey = imCursor.getString(2);

                    cache.lookupMapVippie.put(normalizedImHandle, lookupKey);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (imCursor != null) {
                imCursor.close();
            }
        }
    }

    private void fetchImNumbers(Cache cache) {
        Cursor imCursor = null;
        try {
            Contact contact = null;
            String[] args = new String[]{"vnd.android.cursor.item/im", String.valueOf(Im.PROTOCOL_JABBER)};
            imCursor = resolver.query(Data.CONTENT_URI,
                    new String[]{Data.CONTACT_ID, Data.DATA1, Im.PROTOCOL},
                    Data.MIMETYPE + " = ? AND " + Im.PROTOCOL + " = ?", args, Data.CONTACT_ID + ", " + Im.PROTOCOL);
            while (imCursor.moveToNext()) {
                long contactId = imCursor.getLong(0);
                if (contact == null || contact.getId() != contactId) {
                    contact = cache.map.get(contactId);
                }
                if (contact != null) {
                    String imHandle = imCursor.getString(1);
                    int protocol = imCursor.getInt(2);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (imCursor != null) {
                imCursor.close();
            }
        }
    }

    @Override
    public long getLastId() {
        long lastId = -1;
        // Sorting ascending and moving to the last row yields the highest _ID, e.g. ids 3, 7 and
        // 12 give 12; an empty table gives -1.
        Cursor cursor = resolver.query(getAndroidContactsUri(), new String[]{BaseColumns._ID}, null, null, BaseColumns._ID + " ASC");
        if (cursor.moveToLast()) {
            lastId = cursor.getLong(0);
        }
        cursor.close();
        return lastId;
    }

    @Override
    public boolean delete(Contact contact) {
        boolean result = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String[] argv = {String.valueOf(contact.getId())};
        // Deletes every raw contact aggregated under this contact id in one batch, which removes
        // the aggregate contact as well.
        ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                .withSelection(RawContacts.CONTACT_ID + "=?", argv).build());
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            Log.w("Error while deleting", e);
            result = false;
        } catch (OperationApplicationException e) {
            Log.w("Error while deleting", e);
            result = false;
        }
        // True also when no rows matched; only the two batch exceptions produce false.
        return result;
    }

    @Override
    public String getIntentInsertIdentifier(String key) {
        // Maps internal keys to the extra names used by ContactsContract.Intents.Insert. Any other
        // key, including null, throws IllegalArgumentException.
        String identifier = null;
        if ("intent_insert_name".equals(key)) {
            identifier = "name";
        } else if ("intent_insert_email".equals(key)) {
            identifier = "email";
        } else if ("intent_insert_phone".equals(key)) {
            identifier = "phone";
        } else if ("intent_insert_im_protocol".equals(key)) {
            identifier = "im_protocol";
        } else if ("intent_insert_im_handle".equals(key)) {
            identifier = "im_handle";
        }
        if (identifier == null) {
            throw new IllegalArgumentException();
        }
        return identifier;
    }

    @Override
    public int getCommonDataKindsValues(String key) {
        // Only the Jabber protocol key is supported; every other key throws.
        int value;
        if ("im_protocol_jabber".equals(key)) {
            value = Im.PROTOCOL_JABBER;
        } else {
            throw new IllegalArgumentException();
        }
        return value;
    }

    @Override
    protected void onContactsChanged() {
        // Contact photos are dropped before the inherited handling runs, while the Phone-keyed
        // repository keeps its entries.
        mImageRepository.clear();
        super.onContactsChanged();
    }

    @Override
    public int saveFavoriteToAndroidDB(Contact contact, boolean isFavorite) {
        ContentValues cv = new ContentValues();
        // STARRED is written as 1 or 0. The array holds the selection argument for the _ID
        // placeholder; the return value is the updated row count, which is 0 when no contact has
        // that id.
        cv.put(ContactsContract.Contacts.STARRED, isFavorite ? 1 : 0);
        String[] proj = new String[]{"" + contact.getId()};
        int rows = resolver.update(ContactsContract.Contacts.CONTENT_URI, cv, BaseColumns._ID + "=?", proj);
        return rows;
    }

    /**
     * Loads a contact's photo from the provider by its id. It returns null when none is stored,
     * and it allows the repository to cache the result.
     */
    private static class ImageLoader implements IImageLoader<Contact> {

        @Override
        public Bitmap load(Contact data) {
            Bitmap bitmap = null;
            long id = data.getId();
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), uri);
            if (is != null) {
                bitmap = BitmapFactory.decodeStream(is);
            }
            return bitmap;
        }

        @Override
        public boolean cachingAllowed() {
            return true;
        }

    }

    /**
     * Takes the user part of the phone's URI as a number, resolves it to a contact through
     * ContactsDAOProvider, then loads that contact's provider photo. It returns null when no
     * contact matches or the contact has no photo.
     */
    private static class SinglePhoneImageLoader implements IImageLoader<Phone> {

        @Override
        public Bitmap load(Phone data) {
            Bitmap bitmap = null;
            String number = data.getUri().getUser();

            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
            if (contact != null) {
                long id = contact.getId();
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), uri);

                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            }

            return bitmap;
        }

        @Override
        public boolean cachingAllowed() {
            return true;
        }
    }

    private static class SinglePhoneAvatarManagerImageLoader implements IImageLoader<Phone> {

        @Override
        public Bitmap load(Phone data) {
            return null;
        }

        @Override
        public boolean cachingAllowed() {
            return false;
        }
    }
}
