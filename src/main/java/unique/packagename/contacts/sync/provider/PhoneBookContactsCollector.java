/*
 * Loads every Phone, Email and custom-mimetype data row from the Contacts provider in one query
 * and builds one PhoneBookContact per contact id. It then answers filtered views over that
 * snapshot. newInstanceWithAllContact builds and fills the collector before returning it, and
 * nothing shown here refreshes it afterwards. Contacts are kept in query order in a list and by id
 * in a map, and newContact fills both.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhoneBookContactsCollector {
    Map<Integer, PhoneBookContact> contactsByIdMap = new HashMap<>();
    List<PhoneBookContact> contactsArray = new ArrayList<>();

    public static PhoneBookContactsCollector newInstanceWithAllContact(Context context, Account account) {
        PhoneBookContactsCollector collector = new PhoneBookContactsCollector();
        collector.fetchAllNativePhones(context, account);
        return collector;
    }

    private PhoneBookContact newContact(Integer id, String displayName) {
        PhoneBookContact pbc = new PhoneBookContact(id, displayName);
        contactsArray.add(pbc);
        contactsByIdMap.put(id, pbc);
        return pbc;
    }

    private void fetchAllNativePhones(Context context, Account account) {
        // The indexes read below follow this projection: 0 contact id, 1 raw contact id, 2 value,
        // 3 type, 4 label, 5 display name, 6 account type, 7 mimetype, 8 data row id. The
        // selection admits only the seven mimetypes addPhone handles, and ordering by CONTACT_ID
        // is what lets the loop group rows by watching the id change.
        Cursor cursor = context.getContentResolver()
                .query(Data.CONTENT_URI,

                        new String[]{Data.CONTACT_ID,
                                Data.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER, // phone number or e-mail address
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.LABEL,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                                ContactsContract.RawContacts.ACCOUNT_TYPE,
                                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                Data._ID,
                        },
                        Data.MIMETYPE + " IN (?,?,?,?,?,?,?)",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone",
                                "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone.out",
                                "vnd.android.cursor.item/vnd.com.ccphone.pbx.video",
                                "vnd.android.cursor.item/vnd.com.ccphone.pbx.message.out",
                                "vnd.android.cursor.item/vnd.com.ccphone.pbx.message"},

                        Data.CONTACT_ID
                );
        // A null cursor leaves both collections empty, so isEmpty reports true.
        if (cursor != null) {

            // Starting at -1 makes the first kept row open a contact.
            int lastId = -1;
            PhoneBookContact contact = null;
            try {
                while (cursor.moveToNext()) {
                    // SIM card entries are skipped
                    if ("vnd.sec.contact.sim".equals(cursor.getString(6))) {
                        continue;
                    }
                    String mimetype = cursor.getString(7);
                    // A new contact starts whenever the id differs from the previous kept row, and
                    // its display name comes from that first kept row. Skipped rows never reach
                    // this check, so a contact whose rows are all skipped is never created.
                    if (lastId != cursor.getInt(0)) {
                        lastId = cursor.getInt(0);
                        contact = newContact(lastId, cursor.getString(5));
                    }
                    String phone = cursor.getString(2);
                    contact.addPhone(account,
                            phone,
                            cursor.getInt(3),
                            cursor.getString(4),
                            mimetype,
                            cursor.getString(6),
                            cursor.getLong(8),
                            cursor.getInt(1));
                }
            } finally {
                // Runs even if addPhone throws partway, so the cursor is released on every path.
                cursor.close();
            }
        }
    }

    @NonNull
    public List<PhoneBookContact> getAllContacts() {
        // Returns the collector's own list, so a caller that changes it also changes what the
        // other getters iterate.
        return contactsArray;
    }

    @NonNull
    public List<PhoneBookContact> getAllNativeContacts() {
        // Keeps contacts for which isPbxContact is false: any contact with a foreign row, plus
        // own-only contacts without the prefixed label.
        List<PhoneBookContact> list = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact pbc : contactsArray) {
            if (!pbc.isPbxContact()) {
                list.add(pbc);
            }
        }
        return list;
    }

    @NonNull
    public List<PhoneBookContact> getNoMatchedNativeNumbers() {
        List<PhoneBookContact> list = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact pbc : contactsArray) {
            // A contact is listed when some number has a foreign row but no own-account row. For
            // example, foreign id 12 with ourId -1 qualifies; break stops a contact from being
            // added twice.
            for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : pbc.getPhonesMap().entrySet()) {
                if (entry.getValue().getForeignId() > -1) {
                    if (entry.getValue().getOurId() == -1) {
                        list.add(pbc);
                        break;
                    }
                }
            }
        }
        return list;
    }

    @NonNull
    public List<PhoneBookContact> getNoPairedNativeNumbers() {
        List<PhoneBookContact> list = new ArrayList<PhoneBookContact>();
        for (PhoneBookContact pbc : contactsArray) {
            // Among contacts that are not PBX contacts, lists those where some number lacks a
            // foreign row, such as a number seen only in own-account or custom rows.
            if (!pbc.isPbxContact()) {
                for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : pbc.getPhonesMap().entrySet()) {
                    if (entry.getValue().getForeignId() == -1) {
                        list.add(pbc);
                        break;
                    }
                }
            }
        }
        return list;
    }

    public boolean isEmpty() {
        return contactsArray.isEmpty();
    }

    public PhoneBookContact getContactById(Integer id) {
        // Returns null for an id the query did not produce.
        return contactsByIdMap.get(id);
    }
}
