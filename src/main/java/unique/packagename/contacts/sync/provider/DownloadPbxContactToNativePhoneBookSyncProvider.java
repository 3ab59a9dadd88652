/*
 * Turns PBX contacts that have no phone-book counterpart into local phone-book entries.
 * contactSync walks every contact the collector gathers for the account and skips any that
 * hasNativeRow reports as already present. For each remaining contact it queues a raw-contact
 * insert, a display-name row and one mobile phone row per number. All of these go into one
 * BatchOperation, which runs whenever it passes 100 entries and once more after the loop.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import unique.packagename.contacts.sync.BatchOperation;

/**
 * Copies the contacts that exist only in the app account (PBX contacts with no phone-book raw
 * contact of their own) into the device's phone book, as local raw contacts with name and numbers.
 */
public class DownloadPbxContactToNativePhoneBookSyncProvider implements IContactSyncProvider {

    @Override
    public void contactSync(Context context, Account account, Bundle bundle, SyncResult syncResult) {
        PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(context, account);
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact contact : collector.getAllContacts()) {
            if (!contact.isPbxContact() || hasNativeRow(contact)) {
                continue;
            }
            // Index that the raw-contact insert will take in the batch. The name and phone rows
            // use it as a back reference to get the new raw contact id. For example, with 4
            // operations already queued, the raw contact is operation 4 and its rows point at
            // result 4.
            int backReference = batchOperation.size();
            batchOperation.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
            batchOperation.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName()).build());
            for (PhoneBookContact.PhoneIds ids : contact.getPhonesMap().values()) {
                batchOperation.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, ids.getOriginalNumber())
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
            }
            // This check runs only after a whole contact is queued, so a back reference never
            // points into a batch that has already run.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    /**
     * Returns true as soon as one number has a foreign id other than -1. A contact with no numbers
     * yields false.
     */
    private boolean hasNativeRow(PhoneBookContact contact) {
        for (PhoneBookContact.PhoneIds ids : contact.getPhonesMap().values()) {
            if (ids.getForeignId() != -1) {
                return true;
            }
        }
        return false;
    }
}
