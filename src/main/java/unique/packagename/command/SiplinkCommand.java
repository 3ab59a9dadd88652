/*
 * Handles push messages that start with SIPLINK_COMMAND and carry a command name and a JSON body.
 * It adds or removes phone entries on existing contacts and changes a contact's blocked state.
 * processCommand goes on only when the account exists and its user data marks contact sync as
 * finished; process then splits the command from the body and passes it to the add or delete
 * handler. Phone changes for all deltas of one message are gathered into a single BatchOperation
 * that runs at the end, while each block change runs its own batch.
 */
package unique.packagename.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact;

public class SiplinkCommand implements ICommand {
    private static final String TAG = "SiplinkCommand";

    private static final String COMMAND_ADD_CONTACT = "contacts add";
    private static final String COMMAND_DEL_CONTACT = "contacts del";
    public static final String SIPLINK_COMMAND_PREFIX = "SIPLINK_COMMAND";

    @Override
    public boolean matchTo(String pushMessage) {
        // Matches on the prefix alone; a message with the prefix but no valid command still
        // matches and is then ignored by process.
        return pushMessage.startsWith(SIPLINK_COMMAND_PREFIX);
    }

    @Override
    public void processCommand(Context context, String sender, String message) {
        Account account = Authenticator.getAccount(context);

        if (account == null) {
            return;
        }

        // call this PN only when contacts are synced
        AccountManager amgr = AccountManager.get(context);
        // An empty or absent sync marker stops processing, so commands that arrive before contact
        // sync has finished are dropped, not queued.
        if (TextUtils.isEmpty(amgr.getUserData(account,
                "com.ccphone.pbx.CONTACTS_FINISHED_SYNC")))
        {
            return;
        }

        process(context, account, message);
    }

    private void process(Context context, Account account, String message) {
        String cmd = null;
        String msg = null;
        int first, second;
        if (message.startsWith(SIPLINK_COMMAND_PREFIX)) {
            // "SIPLINK_COMMAND: <command_name> : <jsonbody ..>"
            first = message.indexOf(":");
            // Example: "SIPLINK_COMMAND: contacts add : {...}" puts first at the colon after the
            // prefix and second at the next colon. cmd is then "contacts add", and msg is
            // everything after second, including any colons inside the JSON.
            second = message.indexOf(":", first + 1);

            // No colon (index -1), or a colon at index 0, leaves cmd null, and the empty check
            // below then ends processing.
            if (first > 0 && second > 0) {
                // Trimming and lowercasing let "Contacts ADD" match the constants; inner spacing
                // is kept, so the name must otherwise match exactly.
                cmd = message.substring(first + 1, second).trim().toLowerCase();
                msg = message.substring(second + 1);
            }
        } else {
            // "<command_name>: <jsonbody ..>"
            first = message.indexOf(":");

            if (first > 0) {
                cmd = message.substring(0, first).trim().toLowerCase();
                msg = message.substring(first + 1);
            }
        }

        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(msg)) {
            return;
        }

        // Command names other than the two constants pass through without any action.
        switch (cmd) {
            case COMMAND_ADD_CONTACT:
                processAddContact(context, account, msg);
                break;
            case COMMAND_DEL_CONTACT:
                processDelContact(context, account, msg);
                break;
        }
    }

    private void processAddContact(Context context, Account account, String json) {
        try {
            JSONObject head = new JSONObject(json);

            List<PhoneBookContact.PhoneDelta> deltas = PhoneBookContact.parseDeltaContacts(
                    PhoneBookContact.PhoneDelta.Type.ADD, new JSONObject(json));
            // Phone additions are applied only when parsing yields at least one delta and the body
            // has a "phones" key; "blocked" and "unblocked" are handled independently, each
            // holding one phone number.
            if (!deltas.isEmpty() && head.has("phones")) {
                updateContactsNumbers(context, account, deltas);
            }

            if (head.has("blocked")) {
                processBlockUnblockContact(context, head.getString("blocked"), true);
            }

            if (head.has("unblocked")) {
                processBlockUnblockContact(context, head.getString("unblocked"), false);
            }

        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Looks the contact up by number and compares the wanted state with the isContactBlockedYou
     * flag of its first buddy phone, writing only when the two differ; an unknown contact, or one
     * without a buddy phone, is left alone.
     */
    private void processBlockUnblockContact(Context context, String number, boolean newBlockState) {
        ContactsDAO cdao = (ContactsDAO) ContactsDAOProvider.getProvider();
        Contact c = cdao.readPartialDataByPhone(number, "", true);
        if (c != null) {
            Phone p = c.getFirstBuddyPhone();
            if (p != null) {
                if (p.isContactBlockedYou() && !newBlockState) {
                    updateContactBlockState(context, c, false);
                }

                if (!p.isContactBlockedYou() && newBlockState) {
                    updateContactBlockState(context, c, true);
                }
            }
        }
    }

    private void updateContactBlockState(Context c, Contact contact, boolean blocked) {
        BatchOperation batchOperation = new BatchOperation(c,
                c.getContentResolver());
        // Updates the existing buddy raw contact given by getBuddyRawId, and the one-operation
        // batch runs right away.
        ContactOperations.updateExistingContact(c, contact.getBuddyRawId(),
                batchOperation).updateContactBlockYourPhone(contact.getFirstBuddyPhone(), blocked, contact);
        batchOperation.execute();
    }

    private void processDelContact(Context context, Account account, String json) {
        try {
            List<PhoneBookContact.PhoneDelta> deltas = PhoneBookContact.parseDeltaContacts(
                    PhoneBookContact.PhoneDelta.Type.DEL, new JSONObject(json));
            if (!deltas.isEmpty()) {
                updateContactsNumbers(context, account, deltas);
            }

        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void updateContactsNumbers(Context c, Account account,
            List<PhoneBookContact.PhoneDelta> deltas) {
        BatchOperation batchOperation = new BatchOperation(c,
                c.getContentResolver());

        // Each delta is resolved to a contact by its number. Deltas whose number matches no
        // contact are skipped; the rest add operations to the shared batch, which runs once after
        // the loop.
        for (PhoneBookContact.PhoneDelta delta : deltas) {
            Contact contact = ContactsDAOProvider.getProvider()
                    .fetchByPhoneNumber(delta.getNumber(), true);
            if (contact != null) {
                switch (delta.getType()) {
                    case ADD:
                        addContactPhones(c, account, batchOperation, delta, contact);
                        break;
                    case DEL:
                        delContactPhones(c, account, batchOperation, delta, contact);
                        break;
                    default:
                        break;
                }
            } else {
                new StringBuilder("Cannot found matched contact to:").append(delta);
            }
        }

        batchOperation.execute();
    }

    private void addContactPhones(Context c, Account account,
            BatchOperation batchOperation, PhoneBookContact.PhoneDelta delta, Contact contact) {
        for (Phone phone : contact.getPhones()) {
            // Only the first phone that is marked external and whose normalized number equals the
            // delta number is used; the break below ends the search.
            if (phone.getNormalizedNumber().equals(delta.getNumber())
                && phone.isExternal())
            {
                ContactOperations operations;
                // A positive buddy raw id means this contact already has a buddy raw contact,
                // which is extended; otherwise a new raw contact is created under the account with
                // the delta's login and number.
                if (contact.getBuddyRawId() > 0) {
                    new StringBuilder("add buddy phone to contact (buddy exist):").append(contact)
                            .append(" number:").append(delta);

                    operations = ContactOperations.updateExistingContact(c, contact.getBuddyRawId(),
                            batchOperation);
                } else {
                    new StringBuilder("add buddy phone to contact (new buddy):").append(contact)
                            .append(" number:").append(delta);

                    operations = ContactOperations.createNewContact(account, delta.getLogin(),
                            delta.getNumber(), true, batchOperation);
                }

                operations.addName(contact.getDisplayName());
                // The normalized number is stored with a leading "+", so a delta number "123"
                // becomes "+123"; the phone's own number and type are carried along.
                operations.addPhone("+" + delta.getNumber(), phone.getNumber(), phone.getType(), delta.getLogin(),
                        false);

                operations.addFreeActions(delta.getLogin(), phone.getNumber(), "+" + delta.getNumber(),
                        phone.getType(), phone.getTypeName());
                operations.addPayActions(phone.getNumber(), "+" + delta.getNumber(), phone.getType(),
                        phone.getTypeName());

                // add agregation rules
                for (Long id : contact.getForeignRawIds()) {
                    // Adds one aggregation rule per foreign raw contact id, so the buddy raw
                    // contact joins the contact's other raw contacts.
                    operations.addAgregationRule(id);
                }

                break;
            }
        }
    }

    private void delContactPhones(Context c, Account account, BatchOperation batchOperation,
            PhoneBookContact.PhoneDelta delta, Contact contact) {
        // Counts the phones not marked external; this count decides below whether one phone's rows
        // or the whole buddy raw contact is removed.
        int nonExternalPhonesCount = 0;
        for (Phone phone: contact.getPhones()) {
            if (!phone.isExternal()) {
                ++nonExternalPhonesCount;
            }
        }

        for (Phone phone : contact.getPhones()) {
            if (phone.getNormalizedNumber().equals(delta.getNumber())) {
                // With more than one such phone, only the rows for the delta's login are deleted.
                // With exactly one, the buddy raw contact is deleted whole, and with none nothing
                // is queued. Only the first phone matching the normalized number is handled.
                if (nonExternalPhonesCount > 1) {
                    new StringBuilder("del buddy phone for contact:").append(contact)
                        .append(" number:").append(delta);
                    buildDelOperationsForPhone(c, account, batchOperation, delta, contact);
                } else if (nonExternalPhonesCount == 1) {
                    // remove whole agregation, as there is no more phones
                    new StringBuilder("del buddy contact with phones:").append(contact)
                        .append(" number:").append(delta);
                    Uri linkedRecord = ContentUris.withAppendedId(
                            RawContacts.CONTENT_URI, contact.getBuddyRawId());
                    batchOperation.add(ContactOperations.newDeleteCpo(linkedRecord).build());
                } else {
                    new StringBuilder("Cannot found matched phone to:").append(delta)
                        .append(" on contact:").append(contact);

                }
                break;
            }
        }

    }

    private void buildDelOperationsForPhone(Context c, Account account,
            BatchOperation batchOperations, PhoneBookContact.PhoneDelta delta,
            Contact contact) {
        // Adding the account name and type to the Data URI limits the query to rows of this
        // account's raw contacts.
        Uri uri = Data.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        // Selects rows whose SYNC1 equals the delta's login and whose CONTACT_ID is the contact's
        // id, limited to the standard phone mimetype and the custom phone, video and message
        // mimetypes listed.
        Cursor cursor = c.getContentResolver().query(uri,
                new String[] {Data._ID},
                Data.SYNC1 + "=? AND " +
                Data.CONTACT_ID + "=? AND " +
                Data.MIMETYPE + " IN (" +
                "'vnd.android.cursor.item/phone_v2'," +
                "'vnd.android.cursor.item/vnd.com.ccphone.pbx.phone'," +
                "'vnd.android.cursor.item/vnd.com.ccphone.pbx.phone.out'," +
                "'vnd.android.cursor.item/vnd.com.ccphone.pbx.video'," +
                "'vnd.android.cursor.item/vnd.com.ccphone.pbx.message.out'," +
                "'vnd.android.cursor.item/vnd.com.ccphone.pbx.message')",
                new String[] {
                    delta.getLogin(),
                    Long.toString(contact.getId()),
                },
                null);

        if (cursor != null) {
            // Each matching row gets a delete operation in the caller's batch, and nothing is
            // deleted until the caller executes it. A null cursor queues nothing.
            while (cursor.moveToNext()) {
                batchOperations.add(ContactOperations.newDeleteCpo(
                        ContentUris.withAppendedId(Data.CONTENT_URI,
                                cursor.getInt(0))).build());
            }
            cursor.close();
        }
    }

}
