/*
 * Builds, in call order, the insert and update operations for one raw contact and appends them to
 * a shared BatchOperation, which the caller applies later. A factory picks the mode:
 * createNewContact queues the raw contact insert and lets later data rows refer to it by back
 * reference, while updateExistingContact targets a known raw contact id. The fluent methods then
 * add the name, phone, action and aggregation rows. All rows of a new contact must be applied in
 * the same batch as its insert.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.util.VersionManager;

/**
 * Builds the operations that write a buddy raw contact of the app account into a BatchOperation.
 * <p>
 * Its phone row carries the login in SYNC1, the number without "+" in SYNC2 and the label
 * "CC Phone:&lt;login&gt;[:&lt;flag&gt;]" (flag A: you blocked the buddy, B: the buddy blocked you, C:
 * both), as ContactsDAO reads them. Each action row (free call, video and chat, paid call and SMS)
 * holds the number in DATA1, the login in DATA2, the number as written in the phone book in DATA3
 * and the phone type and label in DATA4 and DATA5, as BUDDY_CONTACT_PROJECTION reads them.
 */
public class ContactOperations {

    /**
     * Contact id, login, number, number as written, phone type, phone label of an action row.
     */
    public static final String[] BUDDY_CONTACT_PROJECTION = {Data.CONTACT_ID, Data.DATA2, Data.DATA1, Data.DATA3,
            Data.DATA4, Data.DATA5};

    private static final String LABEL_PREFIX = "CC Phone:";

    private final BatchOperation mBatchOperation;
    private final boolean mIsNewContact;
    /**
     * Index in the batch of the raw contact insert that createNewContact queues right after
     * construction. If the batch already holds 4 operations, the insert is operation 4, and every
     * data row of this contact refers to its result as 4. This holds only while the batch is not
     * executed in between, since execute clears it.
     */
    private final int mBackReference;
    private final long mRawContactId;
    /**
     * Login written to the action rows' DATA2 and SYNC1. It is set by createNewContact, addPhone
     * and addFreeActions, and is null for an existing contact until one of the last two runs.
     */
    private String mLogin;

    private ContactOperations(BatchOperation batchOperation, boolean isNewContact, long rawContactId, String login) {
        mBatchOperation = batchOperation;
        mIsNewContact = isNewContact;
        mBackReference = batchOperation.size();
        mRawContactId = rawContactId;
        mLogin = login;
    }

    /**
     * Starts a new raw contact of the account, identified by the login; the rows added next go
     * into it.
     */
    public static ContactOperations createNewContact(Account account, String login, String number, boolean isSyncOperation,
                                                     BatchOperation batchOperation) {
        // The object is built before the insert is added, so the captured batch size is the
        // insert's index.
        ContactOperations operations = new ContactOperations(batchOperation, true, -1, login);
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.SOURCE_ID, login);
        values.put(RawContacts.SYNC1, number);
        // Only this insert honours isSyncOperation; data rows and deletes are always sent as the
        // sync adapter.
        batchOperation.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, isSyncOperation))
                .withValues(values).withYieldAllowed(true).build());
        return operations;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
        return new ContactOperations(batchOperation, false, rawContactId, null);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(asSyncAdapter(uri, true)).withYieldAllowed(true);
    }

    /**
     * A new raw contact gets the name; an existing one has its name row rewritten.
     */
    public ContactOperations addName(String displayName) {
        if (mIsNewContact) {
            ContentValues values = new ContentValues();
            values.put(StructuredName.DISPLAY_NAME, displayName);
            addData(StructuredName.CONTENT_ITEM_TYPE, values);
        } else {
            // Rewrites the display name in the existing name row, selected by raw contact id and
            // name mimetype; being an update, it adds no row if none exists.
            mBatchOperation.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI, true))
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{String.valueOf(mRawContactId), StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DISPLAY_NAME, displayName).build());
        }
        return this;
    }

    public ContactOperations addPhone(String number, String originalNumber, int type, String login, boolean isBlocked) {
        mLogin = login;
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        // The label never carries the blocked-you flag here, so it is "CC Phone:<login>" or "CC
        // Phone:<login>:A".
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, buildLabel(login, isBlocked, false));
        values.put(Data.SYNC1, login);
        // Stores the number without a leading plus: "+48123" is stored as "48123", and a number
        // without "+" is stored as is.
        values.put(Data.SYNC2, number.startsWith("+") ? number.substring(1) : number);
        addData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
        return this;
    }

    public ContactOperations addFreeActions(String login, String originalNumber, String number, int type, String label) {
        mLogin = login;
        addAction(VersionManager.APP_PHONE_URI_ITEM_TYPE, originalNumber, number, type, label);
        addAction(VersionManager.APP_VIDEO_URI_ITEM_TYPE, originalNumber, number, type, label);
        addAction(VersionManager.APP_MESSAGE_URI_ITEM_TYPE, originalNumber, number, type, label);
        return this;
    }

    /**
     * Uses the current login, so DATA2 and SYNC1 stay null on an existing contact unless addPhone
     * or addFreeActions ran first.
     */
    public ContactOperations addPayActions(String originalNumber, String number, int type, String label) {
        addAction(VersionManager.APP_PHONE_OUT_URI_ITEM_TYPE, originalNumber, number, type, label);
        addAction(VersionManager.APP_MESSAGE_OUT_URI_ITEM_TYPE, originalNumber, number, type, label);
        return this;
    }

    /**
     * Keeps this raw contact aggregated with the given raw contact of another account.
     */
    public ContactOperations addAgregationRule(long rawContactId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
        // A new contact is not yet in the provider, so its id comes from the back-referenced
        // insert result; an existing one uses its known id.
        if (mIsNewContact) {
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, mBackReference);
        } else {
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, mRawContactId);
        }
        mBatchOperation.add(builder.build());
        return this;
    }

    /**
     * Replaces only the blocked-by-you part of the label and keeps the phone's blocked-you flag.
     */
    public ContactOperations updateBlockPhone(Phone phone, Boolean block, Contact contact) {
        return updateLabel(phone, buildLabel(phone.getLogin(), block, phone.isContactBlockedYou()));
    }

    /**
     * Keeps the phone's own blocked flag and replaces only the blocked-you part.
     */
    public ContactOperations updateContactBlockYourPhone(Phone phone, boolean blockedYou, Contact contact) {
        return updateLabel(phone, buildLabel(phone.getLogin(), phone.isBlocked(), blockedYou));
    }

    private ContactOperations updateLabel(Phone phone, String label) {
        // Targets the phone data row directly, by its id appended to the data URI.
        mBatchOperation.add(ContentProviderOperation.newUpdate(
                asSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, phone.getId()), true))
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label).build());
        return this;
    }

    /**
     * Example: login "bob" gives "CC Phone:bob"; blocked alone adds ":A", blocked-you alone adds
     * ":B", and both add ":C".
     */
    private static String buildLabel(String login, boolean blocked, boolean blockedYou) {
        String label = LABEL_PREFIX + login;
        if (blocked && blockedYou) {
            return label + ":C";
        }
        if (blocked) {
            return label + ":A";
        }
        return blockedYou ? label + ":B" : label;
    }

    private void addAction(String mimetype, String originalNumber, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.DATA1, number);
        values.put(Data.DATA2, mLogin);
        values.put(Data.DATA3, originalNumber);
        values.put(Data.DATA4, type);
        values.put(Data.DATA5, label);
        values.put(Data.SYNC1, mLogin);
        addData(mimetype, values);
    }

    private void addData(String mimetype, ContentValues values) {
        values.put(Data.MIMETYPE, mimetype);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, true))
                .withValues(values);
        if (mIsNewContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBatchOperation.add(builder.build());
    }

    /**
     * Adding CALLER_IS_SYNCADAPTER=true makes the contacts provider treat the change as coming
     * from the sync adapter rather than from the user.
     */
    private static Uri asSyncAdapter(Uri uri, boolean isSyncOperation) {
        return isSyncOperation ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                : uri;
    }
}
