package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.Map;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Gives every phone-book number the paid call and SMS actions of the app, in the contact's raw
 * contact of the app account (created and joined to the number's own raw contact when missing).
 */
public class PayCallToAllPhoneBookContactSyncProvider implements IContactSyncProvider {

    @Override
    public void contactSync(Context context, Account account, Bundle bundle, SyncResult syncResult) {
        PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(context, account);
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact contact : collector.getAllContacts()) {
            ContactOperations operations = null;
            for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()) {
                PhoneBookContact.PhoneIds ids = entry.getValue();
                if (ids.getForeignId() == -1 || ids.getOurMimeTypedAudioOutId() != -1 || entry.getKey().contains("@")) {
                    continue;
                }
                if (operations == null && contact.getRawContactId() > -1) {
                    operations = ContactOperations.updateExistingContact(context, contact.getRawContactId(), batchOperation);
                } else if (operations == null) {
                    operations = ContactOperations.createNewContact(account, null, entry.getKey(), true, batchOperation);
                    operations.addName(contact.getDisplayName());
                    operations.addAgregationRule(ids.getRawContactId());
                }
                operations.addPayActions(ids.getOriginalNumber(), "+" + entry.getKey(), ids.getPhoneType(), ids.getPhoneLabel());
            }
            // Flushed between contacts only, so a new raw contact and its rows stay in one batch.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }
}
