/*
 * Looks up contacts in the Android contacts provider by phone number, login, contact id, lookup
 * key, SIP URI or event, and keeps the results in in-memory maps. Each synchronous fetch method
 * first checks its map and, on a miss, builds a Contact from provider rows. Partial contacts come
 * from one phone-lookup query through readPartialDataByPhone and createContact. Full contacts come
 * from readByContactIdOrLookupKey, which reads the contact row and then the raw-entity data rows
 * in parseExtraData. The asynchronous overloads answer from the maps at once or run an AsyncTask
 * whose onPostExecute hands the result to the callback. A content observer pushes a static
 * deadline forward on each contacts change, and the first fetch after that deadline empties the
 * maps.
 */
package unique.packagename.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;

public class ContactsDAO implements IContactsDAO {

    private static final String TAG = "ContactsDAO";
    private static final String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";
    private static final int CONTACT_REFRESH_DELAY = 10000; //10 sec delay before the next contact cache refresh
    /**
     * The four mimetypes whose raw-entity data rows parseExtraData pulls in; the last one is a
     * custom video row that only parseVideoData reads.
     */
    private static final String[] MIMETYPES_TO_FILTER = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            "vnd.android.cursor.item/vnd.com.ccphone.pbx.video"};
    /**
     * Produces "mimetype in ('a','b','c','d') AND contact_id =?" with the mimetypes inlined as
     * quoted literals joined by "','"; only the contact id is a bound argument.
     */
    private static final String WHERE = ContactsContract.Data.MIMETYPE + " in ('" +
            TextUtils.join("','", MIMETYPES_TO_FILTER) +
            "') AND " + ContactsContract.RawContactsEntity.CONTACT_ID + " =?";
    /**
     * Column order here fixes the *_INDEX constants below, so both must change together; DATA10
     * and DATA11 are read only for video rows and DATA14 only for photo rows.
     */
    private static final String[] PROJECTION = {ContactsContract.RawContactsEntity.DATA_ID, ContactsContract.RawContactsEntity._ID,
            ContactsContract.RawContactsEntity.MIMETYPE, ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContactsEntity.DATA1, ContactsContract.RawContactsEntity.DATA2,
            ContactsContract.RawContactsEntity.DATA3, ContactsContract.RawContactsEntity.DATA10, ContactsContract.RawContactsEntity.DATA11,
            ContactsContract.RawContactsEntity.DATA14
    };
    private static final int DATA_ID_INDEX = 0;
    private static final int RAW_CONTACT_ID_INDEX = 1;
    private static final int MIMETYPE_INDEX = 2;
    private static final int ACC_TYPE_INDEX = 3;
    private static final int NUMBER_INDEX = 4;
    private static final int TYPE_INDEX = 5;
    private static final int LABEL_INDEX = 6;
    private static final int VIDEO_FILE_ID_INDEX = 7;
    private static final int VIDEO_TIMESTAMP_INDEX = 8;
    private static final int PHOTO_FILE_ID_INDEX = 9;
    /**
     * Static, so one deadline serves every instance; 0 means no pending change. The observer sets
     * it and performClearIfNeeded reads and resets it, both under the ContactsDAO.class lock.
     */
    private static long nextAllowedContactRefreshTimestamp = 0;
    
    private Cache sCache = new Cache();
    /**
     * Guards only clearCache; the lookups and puts elsewhere rely on each map being a synchronized
     * map.
     */
    private Object mLock = new Object();
    private Context mContext;
    private ContentResolver mResolver;
    private ContactsContentObserver mObserver;


    /**
     * The observer watches Contacts.CONTENT_URI with descendants included, so changes to URIs
     * below it also reach onChange; with a null Handler its callbacks do not run on the caller's
     * thread.
     */
    public ContactsDAO(Context context) {
        this.mContext = context;
        this.mResolver = mContext.getContentResolver();
        mObserver = new ContactsContentObserver(null);
        mResolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
        clearCache();

    }


    private Uri getAndroidContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

 
    /**
     * Finds matching contact ids and then loads each one through fetchByContactId, so the returned
     * Contact is the full, id-cached one; when several rows match, the last row with a positive id
     * wins, and no rows give null. With useAccount the Phone table is restricted to the app
     * account through the account_name and account_type query parameters; otherwise PhoneLookup
     * matches the number. Column 0 is the contact id in both projections.
     */
    private Contact fetchFullDataByPhone(String phoneNumber, String displayName, boolean useAccount) {
        Contact contact = null;

        Cursor cursor;
        if (useAccount) {
            Account account = Authenticator.getAccount(mContext);
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
            String[] selectionArgs;
            // Example: name "Ann" and number "123" select SYNC2='Ann' OR SYNC1='123'; with an
            // empty name both arguments become "123".
            if (TextUtils.isEmpty(displayName)) selectionArgs = new String[]{phoneNumber, phoneNumber};
            else selectionArgs = new String[]{displayName, phoneNumber};
            cursor = mResolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY},
                    ContactsContract.CommonDataKinds.Phone.SYNC2 + "=? OR " + ContactsContract.CommonDataKinds.Phone.SYNC1 + "=?",
                    selectionArgs, null); 
        } else {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = mResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Ids of zero or below are skipped, so such rows never replace an earlier match.
                if (contactId > 0){
                    contact = fetchByContactId(contactId);
                }
            }
            cursor.close();
        }

        return contact;
    }

    /**
     * Builds the Contact straight from the lookup rows, without the raw-entity pass, so it carries
     * no extra data rows and no video data. An empty or null number returns null before any query.
     * In account mode, email rows whose address contains the number are merged into the contact
     * found by the phone query.
     */
    public Contact readPartialDataByPhone(String phoneNumber, String displayName, boolean useAccount) {
        Contact contact = null;

        if (!TextUtils.isEmpty(phoneNumber)) {
            Cursor cursor;
            if (useAccount) {
                Account account = Authenticator.getAccount(mContext);
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
           
                String[] selectionArgs;
                if (TextUtils.isEmpty(displayName)) selectionArgs = new String[]{phoneNumber, phoneNumber};
                else selectionArgs = new String[]{displayName, phoneNumber};
                // createContact reads by position: 0 id, 1 lookup key, 2 name, 3 starred, 4
                // thumbnail, 5 label, 6 type, 7 number, 8 photo. The _ID and RAW_CONTACT_ID
                // columns come last because createContact finds them by name.
                cursor = mResolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                        ContactsContract.CommonDataKinds.Phone.SYNC2 + "=? OR " + ContactsContract.CommonDataKinds.Phone.SYNC1 + "=?",
                        selectionArgs, null);
                // The phone result is passed as the starting contact of the email pass, so email
                // rows of any other contact id are skipped.
                contact = createContact(phoneNumber, cursor, null);

                Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI.buildUpon().build();
                // ADDRESS sits at position 7, so createContact stores the email address as the
                // phone's number. The LIKE pattern wraps the value in %, so "42" matches any
                // address that contains "42".
                cursor = mResolver.query(emailUri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.STARRED,
                        ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.LABEL,
                        ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.PHOTO_URI, ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID},
                        ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?", new String[]{"%" + phoneNumber + "%"}, null);
                contact = createContact(phoneNumber, cursor, contact);
            } else {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                // This projection has nine columns, and _id sits at position 0, which the > 0
                // index checks in createContact reject; with no raw_contact_id column either,
                // buddy phones found here get id -1 and no buddy raw id.
                cursor = mResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY,
                        ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED,
                        ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.LABEL,
                        ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.PHOTO_URI},
                        null, null, null);
                contact = createContact(phoneNumber, cursor, null);
            }
        }
        return contact;
    }

    /**
     * Closes the cursor it is given and returns the starting contact, which may be null, when the
     * cursor is null or empty. phoneNumber must be non-null because equals is called on it; the
     * public caller checks for empty first.
     */
    private @Nullable Contact createContact(String phoneNumber, Cursor cursor, Contact contact) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Rows of a contact other than the one already found are skipped. Header fields
                // are set when there is no contact yet or when the row's number equals the
                // searched value exactly. Phones from the remaining rows pile onto the same object.
                if (contact != null && contact.getId() != contactId) continue;
                // After the skip above, this is true only when there is no contact yet or the
                // row's number equals the search value. Example: searching "555" with rows "+1555"
                // then "555" for the same contact, the first row fills the header fields and the
                // second fills them again from the exact match.
                if (contact == null || contact.getId() != contactId || phoneNumber.equals(cursor.getString(7))) {
                    if (contact == null) contact = new Contact();
                    contact.setId(contactId);
                    contact.setLookupKey(cursor.getString(1));
                    contact.setDisplayName(cursor.getString(2));
                    contact.setFavorite(cursor.getInt(3) == 1);
                    contact.setThumbnailUri(cursor.getString(4));
                    contact.setPhotoUri(cursor.getString(8));
                }
                String number = cursor.getString(7);
                int type = cursor.getInt(6);
                String label = cursor.getString(5);
                // Rows whose label starts with the buddy prefix become buddy phones with parsed
                // flags; all other rows become native phones that keep the raw label.
                if (!TextUtils.isEmpty(label) && label.startsWith("CC Phone")) {
                    int rawContactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
                    // The check is > 0, not >= 0, so a column found at position 0 is treated as
                    // absent.
                    if (rawContactIdIndex > 0) {
                        contact.setBuddyRawId(cursor.getLong(rawContactIdIndex));
                    }
                    int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                    long id = -1;
                    if (idIndex > 0) {
                        id = cursor.getLong(idIndex);
                    }
                    Phone phone = newBuddyPhone(number, label, type, id);
                    contact.addPhone(phone);
                } else {
                    Phone phone = Phone.newNativePhone(number, type, cursor.getString(5));
                    contact.addPhone(phone);
                }
            }
            cursor.close();
        }

        return contact;
    }

    // Buddy labels look like "CC Phone:<label>:<flag>", flag A = blocked, B = blocked you, C = both
    private Phone newBuddyPhone(String phoneNumber, String label, int type, long id) {
        // Splits the label on ":". Example: a prefix label ending ":Work:C" gives three parts, so
        // both blocked flags become true and the stored label becomes "Work".
        boolean isBlocked = false;
        boolean contactBlockedYou = false;
        String typeLabel = null;
        if (label != null && label.startsWith("CC Phone")) {
            String[] parts = label.split(":");
            // Flags count only when there are exactly three parts; a two-part label just takes
            // parts[1] as its label, and a label with no colon stays whole.
            if (parts.length == 3 && (parts[2].equals("A") || parts[2].equals("C"))) isBlocked = true;
            if (parts.length == 3 && (parts[2].equals("B") || parts[2].equals("C"))) contactBlockedYou = true;
            if (parts.length >= 2)
                label = parts[1];
            // typeLabel stays null unless the type is TYPE_CUSTOM.
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                typeLabel = "CC Phone";
            }
        }

        Phone phone = new Phone(phoneNumber, label, type, typeLabel, false);
        phone.setId(id);
        phone.setIsBlocked(isBlocked);
        phone.setContactBlockedYou(contactBlockedYou);
        return phone;
    }

    /**
     * A non-empty lookupKey takes precedence and contactId is then ignored. On the id path the
     * long is concatenated into the selection, which needs no quoting. Only the first row is read.
     * A found contact then gets its phones, emails, photo and video from parseExtraData; a missing
     * contact returns null and runs no second query.
     */
    public Contact readByContactIdOrLookupKey(long contactId, String lookupKey) {
        Cursor baseCursor;

        if (TextUtils.isEmpty(lookupKey)) {
            baseCursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    ContactsContract.Contacts.PHOTO_URI},
                    ContactsContract.Contacts._ID + " = " + contactId,
                    null, null);
        } else {
            baseCursor = mResolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                    new String[]{ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.PHOTO_URI},
                    null,
                    null, null);
        }
        Contact contact = null;
        if (baseCursor != null) {
            if (baseCursor.moveToNext()) {
                contact = new Contact();
                // Overwriting contactId with the row's id lets the lookup-key path, called with
                // -1, pass the real id to parseExtraData.
                contactId = baseCursor.getLong(0);
                contact.setId(contactId);
                contact.setLookupKey(baseCursor.getString(1));
                contact.setDisplayName(baseCursor.getString(2));
                contact.setFavorite(baseCursor.getInt(3) == 1);
                contact.setThumbnailUri(baseCursor.getString(4));
                contact.setPhotoUri(baseCursor.getString(5));
            }
            baseCursor.close();
        }
        if (contact != null) {
            parseExtraData(contactId, contact);
        }

        return contact;
    }

    /**
     * Runs one raw-entity query for all four mimetypes of the contact and dispatches each row by
     * mimetype. The app account is fetched once and compared with each row's account type.
     */
    private void parseExtraData(long id, Contact contact) {
        Account account = Authenticator.getAccount(mContext);

        Cursor cursor = mResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, PROJECTION, WHERE,
                new String[]{Long.toString(id)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mimetype = cursor.getString(MIMETYPE_INDEX);
                // Phone and email rows share one parser, so email addresses end up as Phone
                // entries (DATA1 holds the address).
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype) ||
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    parseNumberData(contact, account, cursor);
                } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    parsePhotoData(contact, account, cursor);
                }else if ("vnd.android.cursor.item/vnd.com.ccphone.pbx.video".equals(mimetype)) {
                    parseVideoData(contact, account, cursor);
                }
            }
            cursor.close();
        }
    }

    /**
     * Called once per data row, so a raw contact with several numbers from another account reaches
     * addForeignRawId once per row. For the app account, the buddy raw id is set from each such
     * row and the last one stays.
     */
    private void parseNumberData(Contact contact, Account account, Cursor cursor) {
        String number = cursor.getString(NUMBER_INDEX);
        int type = cursor.getInt(TYPE_INDEX);
        String label = cursor.getString(LABEL_INDEX);
        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            contact.setBuddyRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
        } else {
            contact.addForeignRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
        }

        if (!TextUtils.isEmpty(label) && label.startsWith("CC Phone")) {
            // Here the buddy phone's id is the data row id, unlike the PhoneLookup path where it
            // is -1.
            Phone phone = newBuddyPhone(number, label, type, cursor.getLong(DATA_ID_INDEX));
            contact.addPhone(phone);
        } else {
            Phone phone = Phone.newNativePhone(number, type, label);
            contact.addPhone(phone);
        }
    }

    /**
     * Only rows from the app account count; DATA10 holds the file id and DATA11 the timestamp,
     * read as a long.
     */
    private void parseVideoData(Contact contact, Account account, Cursor cursor) {
        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            contact.setVideoFileId(cursor.getString(VIDEO_FILE_ID_INDEX));
            contact.setVideoTimestamp(cursor.getLong(VIDEO_TIMESTAMP_INDEX));
        }
    }

    /**
     * For app-account rows this replaces the URIs taken from the contact row: the thumbnail
     * becomes the raw contact's URI and the photo becomes DisplayPhoto/<DATA14>. Photo rows from
     * other accounts leave the URIs unchanged, and the last matching row wins.
     */
    private void parsePhotoData(Contact contact, Account account, Cursor cursor) {
        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            Uri rawContactUri =
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, cursor.getLong(RAW_CONTACT_ID_INDEX));
            contact.setThumbnailUri(rawContactUri.toString());

            Uri photoFileUri =
                    ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, cursor.getLong(PHOTO_FILE_ID_INDEX));
            contact.setPhotoUri(photoFileUri.toString());
        }
    }

    /**
     * Clears only after a change has been seen and its deadline has passed. Example: a change at
     * t=1000 ms sets the deadline to 11000; a call at 5000 does nothing, and a call at 12000
     * clears and resets it to 0. Each further change pushes the deadline out, so a burst of edits
     * delays the clear until 10 s after the last one.
     */
    private void performClearIfNeeded() {
        // Test and reset happen under the observer's lock, so a deadline written by onChange
        // cannot slip between them and be overwritten with 0.
        synchronized (ContactsDAO.class) {
            if (nextAllowedContactRefreshTimestamp != 0 && new Date().getTime() > nextAllowedContactRefreshTimestamp) {
                clearCache();
                nextAllowedContactRefreshTimestamp = 0;
            }
        }
    }

    /**
     * Empties four of the five maps; phoneToPartialContactMap is left as is, and its entries go
     * only through removeContactFromCache.
     */
    private void clearCache() {
        synchronized (mLock) {
            sCache.map.clear();
            sCache.phoneToFullContactMap.clear();
            sCache.searchReferenceToContactMap.clear();
            sCache.lookupToContactMap.clear();
        }
    }

    /**
     * Drops one number from the two phone-keyed maps; empty or null input is ignored. The same
     * Contact can still be reached through the id, lookup-key and search-reference maps.
     */
    public void removeContactFromCache(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            sCache.phoneToPartialContactMap.remove(phone);
            sCache.phoneToFullContactMap.remove(phone);
        }
    }

    /**
     * Misses are stored as null values, so callers use containsKey rather than a null get to tell
     * a cached miss from an unknown key.
     */
    private static class Cache {
        private Map<Long, Contact> map = Collections.synchronizedMap(new HashMap<Long, Contact>());
        private Map<String, Contact> phoneToFullContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        private Map<String, Contact> phoneToPartialContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        /**
         * Keyed by an event's number or its group-chat sender, and holds both full and partial
         * results.
         */
        private Map<String, Contact> searchReferenceToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        private Map<String, Contact> lookupToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
    }

    private static class ContactsContentObserver extends ContentObserver {


        public ContactsContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only URIs under the contacts authority prefix move the deadline; other URIs are
            // ignored.
            if (uri.toString().startsWith(CONTENT_CONTACTS_URI_PREFIX)) {
                // With no Handler, this runs on a thread other than the callers', so the deadline
                // is written under the same lock as a caller's check and clear.
                synchronized (ContactsDAO.class) {
                    nextAllowedContactRefreshTimestamp = new Date().getTime() + CONTACT_REFRESH_DELAY;
                }
            } 
        }
    }

    @Override
    public Contact fetchByContactId(Long contactId) {
        performClearIfNeeded();

        Contact contactPartial;
        if (sCache.map.containsKey(contactId)) {
            contactPartial = sCache.map.get(contactId);
        } else {
            contactPartial = readByContactIdOrLookupKey(contactId, null);
            // An unknown id is cached as null, so repeat calls skip the provider until the next
            // clear.
            sCache.map.put(contactId, contactPartial);
        }

        return contactPartial;
    }

    @Override
    public Contact fetchByLookupKey(String lookupKey) {
        performClearIfNeeded();

        Contact contact;
        if (sCache.lookupToContactMap.containsKey(lookupKey)) {
            contact = sCache.lookupToContactMap.get(lookupKey);
        } else {
            contact = readByContactIdOrLookupKey(-1, lookupKey);
            sCache.lookupToContactMap.put(lookupKey, contact);
        }

        return contact;
    }

    @Override
    public Contact fetchBySipUri(SipFormattedUri sipUri) {
        boolean findByLoginOrPhone = !sipUri.isExternal();
        return readPartialDataByPhone(sipUri.getUser(), sipUri.getDisplayName(), findByLoginOrPhone);
    }

    @Override
    public Contact fetchByEvent(EventData item, boolean fetchFullData) {
        boolean findByLoginOrPhone = true;
        performClearIfNeeded();
        // Group chat events are keyed by getGcFrom and all others by getNumber. Full and partial
        // results share this map, so a full request skips what may be a partial result; the full
        // one it stores then serves both kinds.
        if(item.isGroupChatType()) {
            if(!fetchFullData && sCache.searchReferenceToContactMap.containsKey(item.getGcFrom())){
                return sCache.searchReferenceToContactMap.get(item.getGcFrom());
            }
        } else if(!fetchFullData && sCache.searchReferenceToContactMap.containsKey(item.getNumber())) {
            return sCache.searchReferenceToContactMap.get(item.getNumber());
        }

        Contact resultedContact = null;
        if(fetchFullData) {
            if(!item.isGroupChatType()) {
                if(item.getThread() != null) {
                    // The result found by lookup key is still stored under the event's number
                    // below.
                    String threadLookupKey = item.getThread().getData("th_data1");
                    if(TextUtils.isEmpty(threadLookupKey)) {
                        resultedContact = fetchFullDataByPhone(item.getNumber(), item.getDisplayName(), item.isPay() ? false : findByLoginOrPhone);
                    } else {
                        resultedContact = fetchByLookupKey(threadLookupKey);
                    }
                } else resultedContact = fetchFullDataByPhone(item.getNumber(), item.getDisplayName(), item.isPay() ? false : findByLoginOrPhone);
                sCache.searchReferenceToContactMap.put(item.getNumber(), resultedContact);
                return resultedContact;

            }else if(!TextUtils.isEmpty(item.getGcFrom())) {
                // The group-chat sender is always searched in the app account with no display
                // name, so SYNC2 and SYNC1 are both compared with the sender.
                resultedContact = fetchFullDataByPhone(item.getGcFrom(), null, true);
                sCache.searchReferenceToContactMap.put(item.getGcFrom(), resultedContact);
                return resultedContact;
            }
        } else {
            if(!item.isGroupChatType()) {
                if(item.getThread() != null) {
                    String threadLookupKey = item.getThread().getData("th_data1");
                    if(TextUtils.isEmpty(threadLookupKey)) {
                        resultedContact = readPartialDataByPhone(item.getNumber(), item.getDisplayName(), item.isPay() ? false : findByLoginOrPhone);
                    } else {
                        resultedContact = fetchByLookupKey(threadLookupKey);
                    }
                } else resultedContact = readPartialDataByPhone(item.getNumber(), item.getDisplayName(), item.isPay() ? false : findByLoginOrPhone);
                sCache.searchReferenceToContactMap.put(item.getNumber(), resultedContact);
                return resultedContact;

            }else if(!TextUtils.isEmpty(item.getGcFrom())) {
                resultedContact = readPartialDataByPhone(item.getGcFrom(), null, true);
                sCache.searchReferenceToContactMap.put(item.getGcFrom(), resultedContact);
                return resultedContact;
            }
        }

        // Reached only for a group-chat event whose sender is empty; nothing is cached then.
        return null;
    }

    @Override
    public Contact fetchByPhoneNumber(String phoneNumber, boolean fetchFullData) {
        performClearIfNeeded();

        Contact contact = null;
        if(!TextUtils.isEmpty(phoneNumber)) {
            if(fetchFullData) contact = fetchFullByPhoneNumber(phoneNumber, null, false);
            else contact = fetchPartialByPhoneNumber(phoneNumber, null, false);
        }
        return contact;
    }

    /**
     * The key is the number alone, not displayName or useAccount, so an entry stored by one search
     * mode also answers the other. A found contact is also stored under its id and lookup key, so
     * later id or key fetches reuse it.
     */
    private Contact fetchFullByPhoneNumber(String phoneNumber, String displayName, boolean useAccount) {
        Contact contact;
        if (sCache.phoneToFullContactMap.containsKey(phoneNumber)) {
            contact = sCache.phoneToFullContactMap.get(phoneNumber);
        } else {
            contact = fetchFullDataByPhone(phoneNumber, displayName, useAccount);
            sCache.phoneToFullContactMap.put(phoneNumber, contact);
            if (contact != null) {
                sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
                sCache.map.put(contact.getId(), contact);
            }
        }

        return contact;
    }

    /**
     * Partial results go only to the phone-keyed partial map, because they lack the data that the
     * id and lookup-key maps hold.
     */
    private Contact fetchPartialByPhoneNumber(String phoneNumber, String displayName, boolean useAccount) {
        Contact contact;
        if (sCache.phoneToPartialContactMap.containsKey(phoneNumber)) {
            contact = sCache.phoneToPartialContactMap.get(phoneNumber);
        } else {
            contact = readPartialDataByPhone(phoneNumber, displayName, useAccount);
            sCache.phoneToPartialContactMap.put(phoneNumber, contact);
        }

        return contact;
    }

    @Override
    public Contact fetchByLoginOrPhoneNumber(String login, String displayName, boolean fetchFullData) {
        if(TextUtils.isEmpty(login)) return null;
        Contact contact;
        if(fetchFullData) {
            contact = fetchFullByPhoneNumber(login, displayName, true);
        } else {
            contact = fetchPartialByPhoneNumber(login, displayName, true);
        }
        return contact;
    }

    @Override
    public void fetchByEvent(EventData item, boolean fetchFullData, IContactLoaderCallback callback) {
        if(item.isGroupChatType() && TextUtils.isEmpty(item.getGcFrom())) callback.onContactLoaded(null);
        else {
            performClearIfNeeded();
            if(item.isGroupChatType()) {
                if(!fetchFullData && sCache.searchReferenceToContactMap.containsKey(item.getGcFrom())) {
                    callback.onContactLoaded(sCache.searchReferenceToContactMap.get(item.getGcFrom()));
                    return;
                }
            } else {
                if(!fetchFullData && sCache.searchReferenceToContactMap.containsKey(item.getNumber())){ 
                    callback.onContactLoaded(sCache.searchReferenceToContactMap.get(item.getNumber()));
                    return;
                }
            }
            new ReadContactByEventWorkerTask(fetchFullData, callback).execute(item);
        }

    }

    @Override
    public void fetchByPhoneNumber(String phoneNumber, boolean fetchFullData, IContactLoaderCallback callback) {
        performClearIfNeeded();
        if (sCache.phoneToFullContactMap.containsKey(phoneNumber)) {
            callback.onContactLoaded(sCache.phoneToFullContactMap.get(phoneNumber));
        } else {
            new ReadContactByPhoneWorkerTask(fetchFullData, callback, false).execute(phoneNumber);
        }
    }

    @Override
    public void fetchByLoginOrPhoneNumber(final String login, boolean fetchFullData, IContactLoaderCallback callback) {
        performClearIfNeeded();
        if (sCache.phoneToFullContactMap.containsKey(login)) {
            callback.onContactLoaded(sCache.phoneToFullContactMap.get(login));
        } else {
            new ReadContactByPhoneWorkerTask(fetchFullData, callback, true).execute(login);
        }
    }

    @Override
    public void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback) {
        performClearIfNeeded();
        if (sCache.lookupToContactMap.containsKey(lookupKey)) {
            callback.onContactLoaded(sCache.lookupToContactMap.get(lookupKey));
        } else {
            new ReadContactByLookupKeyWorkerTask(callback).execute(lookupKey);
        }
    }

    @Override
    public void fetchByContactId(Long contactId, IContactLoaderCallback callback) {
        performClearIfNeeded();

        if (sCache.map.containsKey(contactId)) {
            callback.onContactLoaded(sCache.map.get(contactId));
        } else {
            new ReadContactByIdWorkerTask(callback).execute(contactId);
        }
    }

    @Override
    public void setContactFavorite(final Context context, final long contactId, final boolean favorite) {
        if (contactId > 0) {
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final ContentValues values = new ContentValues();
            String favoriteValue = favorite ? "1" : "0";
            values.put(ContactsContract.Contacts.STARRED, favoriteValue);
            int rowCount = context.getContentResolver().update(uri, values, null, null);
            String s = String.format("NewContactsRepository: contactId:%d favorite: %b updated count:%d", contactId, favorite, rowCount);
        }
    }

    @Override
    public Pair<Long, String> fetchContactIdFromUri(Uri data) {
        final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = mResolver.query(data, projection, null, null, null);
        Pair<Long, String> result = null;
        if (cursor.moveToFirst()) {
            long contactId = getContactIdFromRawId(cursor.getLong(0));
            String phone = cursor.getString(1);
            result = new Pair<>(contactId, phone);
        }
        cursor.close();
        return result;
    }

    /**
     * Queries RawContacts/<id> for its contact id and returns -1 when no row comes back.
     */
    private long getContactIdFromRawId(long id) {
        long contactId = -1;
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID};
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        Cursor cursor = mResolver.query(rawContactUri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            contactId = cursor.getLong(0);
        }
        cursor.close();
        return contactId;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs on the main thread, so the
     * callback is always invoked there.
     */
    private class ReadContactByIdWorkerTask extends AsyncTask<Long, Void, Contact> {

        private final IContactLoaderCallback callbackReference;

        public ReadContactByIdWorkerTask(IContactLoaderCallback callbackReference) {
            this.callbackReference = callbackReference;
        }

        @Override
        protected Contact doInBackground(Long... ids) {
            Long contactId = ids[0];
            // fetchByContactId already caches the result under this id, so the put that follows
            // stores the same value again.
            Contact contact = fetchByContactId(contactId);
            sCache.map.put(contactId, contact);
            return contact;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            callbackReference.onContactLoaded(contact);
        }
        
    }

    /**
     * Found contacts are stored under the id and lookup key read from the row, not under the
     * requested key; a null result is not cached.
     */
    private class ReadContactByLookupKeyWorkerTask extends AsyncTask<String, Void, Contact> {

        private final IContactLoaderCallback callbackReference;

        public ReadContactByLookupKeyWorkerTask(IContactLoaderCallback callbackReference) {
            this.callbackReference = callbackReference;
        }

        @Override
        protected Contact doInBackground(String... lookupKeys) {
            String lookupKey = lookupKeys[0];
            Contact contact = readByContactIdOrLookupKey(-1, lookupKey);
            if (contact != null) {
                sCache.map.put(contact.getId(), contact);
                sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
            }
            return contact;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            callbackReference.onContactLoaded(contact);
        }
    }

    /**
     * Stores results the same way as fetchFullByPhoneNumber and fetchPartialByPhoneNumber but does
     * not check the maps first; its callers check the full map.
     */
    private class ReadContactByPhoneWorkerTask extends AsyncTask<String, Void, Contact> {

        private final boolean fetchFullData;
        private final IContactLoaderCallback callbackReference;
        private boolean findByLoginOrPhone;

        public ReadContactByPhoneWorkerTask(boolean fetchFullData, IContactLoaderCallback callbackReference, boolean findByLoginOrPhone) {
            this.fetchFullData = fetchFullData;
            this.callbackReference = callbackReference;
            this.findByLoginOrPhone = findByLoginOrPhone;
        }

        @Override
        protected Contact doInBackground(String... phoneParams) {
            String phoneNumber = phoneParams[0];
            Contact contact;
            if (fetchFullData) {
                contact = fetchFullDataByPhone(phoneNumber, null, findByLoginOrPhone);
                sCache.phoneToFullContactMap.put(phoneNumber, contact);
                if(contact != null) {
                    sCache.map.put(contact.getId(), contact);
                    sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
                }
            } else {
                contact = readPartialDataByPhone(phoneNumber, null, findByLoginOrPhone);
                sCache.phoneToPartialContactMap.put(phoneNumber, contact);
            }

            return contact;
        }

        @Override
        protected void onPostExecute(Contact contact) {
            callbackReference.onContactLoaded(contact);
        }
    }

    /**
     * Delegates to the synchronous fetchByEvent, which does the cache check and storing, and hands
     * the result to the callback on the main thread.
     */
    private class ReadContactByEventWorkerTask extends AsyncTask<EventData, Void, Contact> {

        private final boolean fetchFullData;
        private final IContactLoaderCallback callbackReference;

        ReadContactByEventWorkerTask(boolean fetchFullData, IContactLoaderCallback callbackReference) {
            this.fetchFullData = fetchFullData;
            this.callbackReference = callbackReference;
        }

        @Override
        protected Contact doInBackground(EventData... itemParams) {
            return fetchByEvent(itemParams[0], fetchFullData);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            callbackReference.onContactLoaded(contact);
        }
    }
    
}
