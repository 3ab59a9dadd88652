/*
 * Uploads the phone book's numbers to a server and mirrors the server's answer into the device
 * contacts. contactSync reads per-account flags from AccountManager. When uploading is enabled, it
 * gathers the contacts and deletes unpaired raw contacts or rows. It then posts the full list,
 * polls the check endpoint with the returned token, and applies the ADD and DEL deltas through a
 * BatchOperation. When uploading is disabled, it sends one empty list, tracked by a three-state
 * flag. Failures go to syncResult.stats.numIoExceptions, and all work blocks the calling thread,
 * including its sleeps.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class BuddyContactSyncProvider implements IContactSyncProvider {
    private static final String TAG = "BuddyContactSyncProv";

    /**
     * Pause between polls while the server answers pending. With 100 retries that allows up to 500
     * s of sleeping per token.
     */
    private static final long WAIT_PENDING = 5 * 1000;
    private static final long WAIT_INITIAL = 500;
    private static final int SINGLE_TOKEN_RETRY_COUNT = 100;
    /**
     * Upload method names sent to the server; the code here sends only METHOD_FULL_UPLOAD.
     */
    private static final String METHOD_FULL_UPLOAD = "full", METHOD_PARTIAL_UPLOAD = "update", METHOD_REMOVE = "remove";
    /**
     * Account user-data key with three states: empty (nothing to do), "false" (an empty upload is
     * owed) and "true" (the empty upload was sent).
     */
    private static final String IS_UPLOADED_EMPTY_CONTACTS_LIST = "is_uploaded_empty_contact_list";

    /**
     * Parsed with Boolean.valueOf, so only "true" in any letter case enables uploading. A missing
     * or empty value leaves it disabled.
     */
    public static final String BUDDY_CONTACTS_UPLOAD_ENABLE = "contacts_sync_upload_contact_enable";

    /* http result code */
    private static final int TOKEN_EXPIRED = 453;
    /**
     * Status code produced by ContactCheckHttpAction when the server body is "454". It makes the
     * polling loop wait and retry.
     */
    private static final int TOKEN_PENDING = 454;

    @Override
    public void contactSync(Context context, Account account, Bundle bundle, SyncResult syncResult) {
        Boolean enableUploading = false;

        final AccountManager amgr = AccountManager.get(context);
        final String enableUploadingFlag = amgr.getUserData(account, BUDDY_CONTACTS_UPLOAD_ENABLE);
        if (!TextUtils.isEmpty(enableUploadingFlag)) {
            enableUploading = Boolean.valueOf(enableUploadingFlag);
        }

        if (enableUploading) {
            // True once the server accepts the upload, even if the later polling or applying
            // fails.
            boolean isUploaded = uploadFullContactList(context, account, syncResult);

            if (isUploaded) {
                // Arms the empty upload for the next disabled sync. The sequence is: an enabled
                // sync sets "false", a disabled sync uploads the empty list and sets "true", and
                // the following disabled sync resets the flag to "".
                amgr.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "false");
            }
        } else {
            final String uploadedEmptyCluster = amgr.getUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST);
            if (TextUtils.isEmpty(uploadedEmptyCluster)) {
                // no info has been set yet
            } else if (Boolean.valueOf(uploadedEmptyCluster)) {
                // empty contacts has been send
                amgr.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "");
            } else {
                // empty contacts must be send
                boolean isUploaded = uploadEmptyContactList(context, syncResult);

                if (isUploaded) {
                    amgr.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "true");
                }
            }
        }
    }

    private boolean uploadFullContactList(Context context, Account account, SyncResult syncResult) {
        // If no collector is created, nothing is uploaded and false is returned without counting
        // an error.
        final PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(context, account);
        boolean responseProcessed = false;

        if (collector != null) {
            // The cleanup commits its own batches before the upload, so the list sent afterwards
            // comes from the collector's data.
            resolveNoPairedContact(context, collector);

            final List<PhoneBookContact> allNativeContacts = collector.getAllNativeContacts();

            // An empty phone book sends no request, so the method returns false and the flag stays
            // unchanged.
            if (!allNativeContacts.isEmpty()) {
                final HttpActionResponse response = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, allNativeContacts));

                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    responseProcessed = true;

                    // A short pause before the first poll gives the server time to start
                    // processing the token.
                    waitTime(WAIT_INITIAL);

                    final String token = (String) response.getObj();
                    final List<PhoneDelta> phoneDeltas = downloadContactResponseIfAvailable(context, token);

                    // Null means polling failed, timed out or was interrupted. It is counted as an
                    // IO error, yet the method still returns true because the upload itself
                    // succeeded.
                    if (phoneDeltas != null) {
                        createAndJoinToNativeContact(context, account, collector, phoneDeltas);
                    } else {
                        syncResult.stats.numIoExceptions++;
                    }
                } else {
                    syncResult.stats.numIoExceptions++;
                }
            }
        }

        return responseProcessed;
    }

    private boolean uploadEmptyContactList(Context context, SyncResult syncResult) {
        boolean responseProcessed = false;

        // A full upload with no contacts. No token is polled afterwards.
        final HttpActionResponse response = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, new ArrayList<PhoneBookContact>()));

        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            responseProcessed = true;

            waitTime(WAIT_INITIAL);
        } else {
            syncResult.stats.numIoExceptions++;
        }

        return responseProcessed;
    }

    /**
     * Applies the server deltas in order as provider operations. The check runs after each delta,
     * so one batch holds a little over 100 operations at most before it is flushed. The final
     * execute writes whatever remains.
     */
    private void createAndJoinToNativeContact(Context context, Account account, PhoneBookContactsCollector collector, List<PhoneDelta> phoneDeltas) {
        for (PhoneDelta pbd : phoneDeltas) {
            new StringBuilder().append("add contact to buddies:").append(pbd);
        }

        final BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

        for (PhoneDelta phoneDelta : phoneDeltas) {
            switch (phoneDelta.getType()) {
                case ADD:
                    addContactOperations(context, account, collector, batchOperation, phoneDelta);
                    break;
                case DEL:
                    addDelContactOperations(collector, batchOperation, phoneDelta);
                    break;
            }

            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    private void addContactOperations(Context context, Account account, PhoneBookContactsCollector collector, BatchOperation batchOperation, PhoneDelta phoneDelta) {
        // Each delta's contact id is expected to exist in the collector; the lookup result is used
        // without a null check.
        final PhoneBookContact nativeContact = collector.getContactById(phoneDelta.getContactId());
        final ContactOperations contactOperations;

        // A raw contact id above -1 means this app already owns a raw contact, which is then
        // updated; otherwise a new one is created from the login and number.
        if (nativeContact.getRawContactId() > -1) {
            contactOperations = ContactOperations.updateExistingContact(context, nativeContact.getRawContactId(), batchOperation);
        } else {
            contactOperations = ContactOperations.createNewContact(account, phoneDelta.getLogin(), phoneDelta.getNumber(), true, batchOperation);
        }

        // The phones map is keyed by the number as the server returns it, without "+". For
        // example, delta number 48123456789 is looked up under that key and stored as
        // +48123456789.
        final PhoneIds phoneIds = nativeContact.getPhonesMap().get(phoneDelta.getNumber());

        contactOperations.addName(nativeContact.getDisplayName());
        contactOperations.addPhone("+" + phoneDelta.getNumber(), phoneIds.getOriginalNumber(), phoneIds.getPhoneType(), phoneDelta.getLogin(), false);
        contactOperations.addFreeActions(phoneDelta.getLogin(), phoneIds.getOriginalNumber(), "+" + phoneDelta.getNumber(), phoneIds.getPhoneType(),
                phoneIds.getPhoneLabel());
        contactOperations.addPayActions(phoneIds.getOriginalNumber(), "+" + phoneDelta.getNumber(), phoneIds.getPhoneType(), phoneIds.getPhoneLabel());
        // Passes the native phone's raw contact id, so the new or updated entry is tied to the
        // device contact that owns this number.
        contactOperations.addAgregationRule(phoneIds.getRawContactId());
    }

    /**
     * Counts the app's own phone rows (ourId above -1) to decide how much to remove. With two or
     * more, only this number's rows go. With exactly one, the whole raw contact is deleted. With
     * none, nothing is queued.
     */
    private void addDelContactOperations(PhoneBookContactsCollector collector, BatchOperation batchOperation, PhoneDelta phoneDelta) {
        final PhoneBookContact nativeContact = collector.getContactById(phoneDelta.getContactId());

        if (nativeContact.getRawContactId() > -1) {
            int numberOfUniquePhones = 0;

            for (Map.Entry<String, PhoneIds> entry : nativeContact.getPhonesMap().entrySet()) {
                numberOfUniquePhones += entry.getValue().getOurId() > -1 ? 1 : 0;
            }

            if (numberOfUniquePhones > 1) {
                PhoneIds phoneIds = nativeContact.getPhonesMap().get(phoneDelta.getNumber());

                if (phoneIds != null) {
                    addDelPhoneOperations(batchOperation, phoneIds);
                }
            } else if (numberOfUniquePhones == 1) {
                batchOperation.add(ContactOperations.newDeleteCpo(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, nativeContact.getRawContactId())).build());
            } else {
                new StringBuilder().append("Cannot found matched phone to:").append(phoneDelta).append(" on contact:").append(nativeContact);
            }
        }
    }

    /**
     * Always deletes the main data row, then each of the five extra action rows whose id is not
     * -1.
     */
    private void addDelPhoneOperations(BatchOperation batchOperation, PhoneIds phoneIds) {
        batchOperation.add(
                ContactOperations.newDeleteCpo(
                        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurId())).build());

        if (phoneIds.getOurMimeTypedAudioId() != -1) {
            batchOperation.add(
                    ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedAudioId())).build());
        }

        if (phoneIds.getOurMimeTypedAudioOutId() != -1) {
            batchOperation.add(
                    ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedAudioOutId())).build());
        }

        if (phoneIds.getOurMimeTypedVideoId() != -1) {
            batchOperation.add(
                    ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedVideoId())).build());
        }

        if (phoneIds.getOurMimeTypedMessageId() != -1) {
            batchOperation.add(
                    ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedMessageId())).build());
        }

        if (phoneIds.getOurMimeTypedMessageOutId() != -1) {
            batchOperation.add(
                    ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedMessageOutId())).build());
        }
    }

    /**
     * Polls the check endpoint with the upload token. OK returns the deltas, possibly an empty
     * list. 454 (pending) sleeps 5 s and retries, up to 100 times. Any other failure returns null
     * at once, and so does running out of retries or an interrupt of the thread.
     */
    private List<PhoneDelta> downloadContactResponseIfAvailable(Context context, String token) {
        int nrOfAttempt = 0;
        long waitTotal = 0;

        // waitTime restores the interrupt flag, so an interrupt during a sleep ends the loop at
        // this check.
        while (nrOfAttempt < SINGLE_TOKEN_RETRY_COUNT && !Thread.currentThread().isInterrupted()) {
            final HttpActionResponse response = HttpRequestTask.execute(context, new ContactCheckHttpAction(token));

            if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                // ContactCheckHttpAction puts a List of PhoneDelta into OK responses, which is
                // what this unchecked cast relies on.
                return (List<PhoneDelta>) response.getObj();
            } else {
                // Only 454 retries. Any other failure code, including 453, returns null at once.
                switch (response.getStatusCode()) {
                    case TOKEN_PENDING:
                        waitTime(WAIT_PENDING);
                        nrOfAttempt++;
                        waitTotal += WAIT_PENDING;
                        break;
                    default:
                        return null;
                }
            }
        }

        new StringBuilder().append("got data after ").append(waitTotal / 1000).append(" s");
        return null;
    }

    /**
     * An interrupt ends the sleep early. It is logged and the thread's interrupt status is
     * restored.
     */
    private void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Log.e(TAG, "sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cleans up raw contacts the collector reports as unpaired. A contact with one phone is
     * deleted whole. A contact with several phones is deleted whole only if none of its phones has
     * both a foreign id and an own id; otherwise only rows for phones lacking a foreign id are
     * removed.
     */
    private void resolveNoPairedContact(Context context, PhoneBookContactsCollector collector) {
        final BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

        for (PhoneBookContact pbc : collector.getNoPairedNativeNumbers()) {
            new StringBuilder().append("Cleanup no paired contact:").append(pbc);

            if (pbc.getPhonesMap().size() > 1) {
                boolean isCompletelyNoPired = true;

                for (Map.Entry<String, PhoneIds> entry : pbc.getPhonesMap().entrySet()) {
                    PhoneIds value = entry.getValue();

                    // Once any phone is found paired, the flag stays false for the rest of the
                    // loop.
                    isCompletelyNoPired = value.getForeignId() > -1 && value.getOurId() > -1 ? false : isCompletelyNoPired;
                }

                if (isCompletelyNoPired) {
                    batchOperation.add(
                            ContactOperations.newDeleteCpo(
                                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, pbc.getRawContactId())).build());
                } else {
                    for (Map.Entry<String, PhoneIds> entry : pbc.getPhonesMap().entrySet()) {
                        PhoneIds value = entry.getValue();

                        if (value.getForeignId() == -1) {
                            addDelPhoneOperations(batchOperation, value);
                        }
                    }
                }
            } else {
                batchOperation.add(
                        ContactOperations.newDeleteCpo(
                                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, pbc.getRawContactId())).build());
            }

            // Runs once per contact, so each contact's deletions are written before the next
            // contact is examined.
            batchOperation.execute();
        }
    }
}
