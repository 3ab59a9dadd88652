/*
 * Groups the phone book's data rows by contact and then by normalized number or address. For each
 * number it records which row ids exist: a Phone or Email row from another account, the sync
 * account's own row, and the five custom call, video and message rows. Rows arrive one at a time
 * through addPhone, which creates the number's PhoneIds entry the first time it is seen and then
 * fills the id slot chosen by the row's mimetype; -1 in any slot means no such row was seen.
 * isPbxContact reads the finished map, so it only means something once every row of the contact
 * has been added. A separate static parser turns a JSON object into a flat list of add or delete
 * deltas for numbers and e-mails.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookContact {
    private long contactId = -1;
    /**
     * Stays -1 unless a row of the sync account's own type arrives; with several such rows the
     * last one added wins.
     */
    private long rawContactId = -1;
    private String displayName = "";
    /**
     * Set when an own-account row has a label with the prefix checked in addPhone and never
     * cleared afterwards; isPbxContact still returns false over it when any foreign row exists.
     */
    private boolean isPbxContact = false;
    /**
     * Keyed by the result of PhoneNumberVippie.normalizeNumber, so rows whose values normalize to
     * the same string share one PhoneIds entry, such as a foreign row and an own-account row for
     * the same number.
     */
    private Map<String, PhoneIds> phones = new HashMap<>();

    PhoneBookContact(long contactId, String displayName) {
        this.contactId = contactId;
        this.displayName = displayName;
    }

    public void addPhone(Account account,
                         String phone,
                         int phoneType,
                         String phoneLabel,
                         String mimetype,
                         String accountType,
                         long rowDataId,
                         long rawContactId) {
        String normalizedPhone = PhoneNumberVippie.normalizeNumber(phone);

        PhoneIds phoneIds = phones.get(normalizedPhone);
        // The first row for a key creates the entry and keeps that row's raw text as
        // originalNumber; later rows with the same key leave it unchanged. The entry is created
        // before the mimetype switch, so a row of an unlisted mimetype would still leave an entry
        // with every id at -1.
        if (phoneIds == null) {
            phoneIds = new PhoneIds();
            phoneIds.setOriginalNumber(phone);
            phones.put(normalizedPhone, phoneIds);
        }

        // Each custom mimetype fills exactly one slot; a second row of the same mimetype for the
        // same key overwrites the earlier id.
        switch (mimetype) {
            case "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone":
                phoneIds.setOurMimeTypedAudioId(rowDataId);
                break;
            case "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone.out":
                phoneIds.setOurMimeTypedAudioOutId(rowDataId);
                break;
            case "vnd.android.cursor.item/vnd.com.ccphone.pbx.video":
                phoneIds.setOurMimeTypedVideoId(rowDataId);
                break;
            case "vnd.android.cursor.item/vnd.com.ccphone.pbx.message":
                phoneIds.setOurMimeTypedMessageId(rowDataId);
                break;
            case "vnd.android.cursor.item/vnd.com.ccphone.pbx.message.out":
                phoneIds.setOurMimeTypedMessageOutId(rowDataId);
                break;
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                // A Phone or Email row from any account type other than the sync account's is a
                // foreign row (a phone-only contact has no account type). Only foreign rows copy
                // their type, label and raw contact id into the entry.
                if (!account.type.equals(accountType)) {
                    phoneIds.setForeignId(rowDataId);
                    phoneIds.setRawContactId(rawContactId);
                    phoneIds.setPhoneType(phoneType);
                    phoneIds.setPhoneLabel(phoneLabel);
                } else {
                    // Own-account rows store the raw contact id on the contact, not on the entry,
                    // so the entry's rawContactId stays -1 unless a foreign row for the same key
                    // also arrives.
                    this.rawContactId = rawContactId;
                    phoneIds.setOurId(rowDataId);
                    if (!TextUtils.isEmpty(phoneLabel) && phoneLabel.startsWith("CC Phone:")) {
                        isPbxContact = true;
                    }
                }

                break;

        }

    }

    public Map<String, PhoneIds> getPhonesMap() {
        return phones;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PhoneBookContact{");
        sb.append("contactId=").append(contactId);
        sb.append(", rawContactId=").append(rawContactId);
        sb.append(", isPbxContact=").append(isPbxContact);
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", phones=").append(phones);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A contact with a phone-book row is the user's own, joined with the app's raw contact: it
     * is still uploaded, so the server keeps its match.
     */
    public boolean isPbxContact() {
        // One foreign row anywhere in the map gives false whatever the flag says. For example, an
        // own-account row with the prefixed label plus a foreign Phone row for another number
        // gives false; with no foreign rows the flag set in addPhone decides.
        for (PhoneIds ids : phones.values()) {
            if (ids.getForeignId() > -1) {
                return false;
            }
        }
        return isPbxContact;
    }

    public static List<PhoneDelta> parseDeltaContacts(PhoneDelta.Type type, JSONObject jSelf) throws JSONException {
        List<PhoneDelta> list = new ArrayList<>();
        // optJSONArray gives null when the key is absent or not an array, so either section may be
        // missing and the result may be an empty list.
        JSONArray phonesArray = jSelf.optJSONArray("phones");
        if (phonesArray != null) {
            for (int i = 0; i < phonesArray.length(); i++) {
                JSONObject jPhone = phonesArray.getJSONObject(i);
                // id and n are required: getInt or getString throws JSONException when either is
                // missing, which aborts the whole parse. l is optional and becomes an empty
                // string. For example, {"phones":[{"id":7,"n":"555"}]} with ADD yields one
                // PhoneDelta(ADD, 7, "555", "").
                PhoneDelta phoneDelta = new PhoneDelta(
                        type,
                        jPhone.getInt("id"),
                        jPhone.getString("n"),
                        jPhone.optString("l"));
                list.add(phoneDelta);
            }
        }
        JSONArray emailsArray = jSelf.optJSONArray("emails");
        if (emailsArray != null) {
            for (int i = 0; i < emailsArray.length(); i++) {
                JSONObject jPhone = emailsArray.getJSONObject(i);
                // E-mail entries reuse the PhoneDelta shape, with the address read from e stored
                // as the number.
                PhoneDelta phoneDelta = new PhoneDelta(
                        type,
                        jPhone.getInt("id"),
                        jPhone.getString("e"),
                        jPhone.optString("l"));
                list.add(phoneDelta);
            }
        }

        return list;
    }

    /**
     * Immutable record of one parsed entry; the JSON id is kept as contactId and the type is the
     * one passed to the parser for the whole object.
     */
    public static class PhoneDelta {
        public enum Type {ADD, DEL}

        private final Type type;
        private final int contactId;
        private final String number;
        private final String login;

        public PhoneDelta(Type type, int contactId, String number, String login) {
            this.type = type;
            this.contactId = contactId;
            this.number = number;
            this.login = login;
        }

        public Type getType() {
            return type;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneDelta{");
            sb.append("type=").append(type);
            sb.append(", contactId=").append(contactId);
            sb.append(", number='").append(number).append('\'');
            sb.append(", login='").append(login).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Row ids found for one normalized number within one contact, each -1 until addPhone records a
     * row of that kind.
     */
    static class PhoneIds {
        private String originalNumber;
        /**
         * foreignId and rawContactId are set together from the same Phone or Email row of another
         * account type; rawContactId is the raw contact holding that row.
         */
        private long foreignId = -1, rawContactId = -1;
        private long ourId = -1;
        private long ourMimeTypedAudioId = -1;
        private long ourMimeTypedAudioOutId = -1;
        private long ourMimeTypedVideoId = -1;
        private long ourMimeTypedMessageId = -1;
        private long ourMimeTypedMessageOutId = -1;
        /**
         * phoneType and phoneLabel are set only from a foreign row, so they stay 0 and null for
         * numbers seen only in own-account or custom rows.
         */
        private int phoneType;
        private String phoneLabel;

        public int getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(int phoneType) {
            this.phoneType = phoneType;
        }

        public String getPhoneLabel() {
            return phoneLabel;
        }

        public void setPhoneLabel(String phoneLabel) {
            this.phoneLabel = phoneLabel;
        }

        public String getOriginalNumber() {
            return originalNumber;
        }

        public long getForeignId() {
            return foreignId;
        }

        public void setForeignId(long foreignId) {
            this.foreignId = foreignId;
        }

        public long getOurId() {
            return ourId;
        }

        public void setOurId(long ourId) {
            this.ourId = ourId;
        }

        public long getOurMimeTypedAudioId() {
            return ourMimeTypedAudioId;
        }

        public void setOurMimeTypedAudioId(long ourMimeTypedAudioId) {
            this.ourMimeTypedAudioId = ourMimeTypedAudioId;
        }

        public long getOurMimeTypedVideoId() {
            return ourMimeTypedVideoId;
        }

        public void setOurMimeTypedVideoId(long ourMimeTypedVideoId) {
            this.ourMimeTypedVideoId = ourMimeTypedVideoId;
        }

        public long getOurMimeTypedMessageId() {
            return ourMimeTypedMessageId;
        }

        public void setOurMimeTypedMessageId(long ourMimeTypedMessageId) {
            this.ourMimeTypedMessageId = ourMimeTypedMessageId;
        }

        public void setOriginalNumber(String originalNumber) {
            this.originalNumber = originalNumber;
        }

        public void setRawContactId(long rawContactId) {
            this.rawContactId = rawContactId;
        }

        public long getRawContactId() {
            return rawContactId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneIds{");
            sb.append("foreignId=").append(foreignId);
            sb.append(", ourId=").append(ourId);
            sb.append(", ourMimeTypedAudioId=").append(ourMimeTypedAudioId);
            sb.append(", ourMimeTypedAudioOutId=").append(ourMimeTypedAudioOutId);
            sb.append(", ourMimeTypedVideoId=").append(ourMimeTypedVideoId);
            sb.append(", ourMimeTypedMessageId=").append(ourMimeTypedMessageId);
            sb.append(", ourMimeTypedMessageOutId=").append(ourMimeTypedMessageOutId);
            sb.append(", phoneType=").append(phoneType);
            sb.append(", phoneLabel='").append(phoneLabel).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public void setOurMimeTypedAudioOutId(long ourMimeTypedAudioOutId) {
            this.ourMimeTypedAudioOutId = ourMimeTypedAudioOutId;
        }

        public long getOurMimeTypedAudioOutId() {
            return ourMimeTypedAudioOutId;
        }

        public void setOurMimeTypedMessageOutId(long ourMimeTypedMessageOutId) {
            this.ourMimeTypedMessageOutId = ourMimeTypedMessageOutId;
        }

        public long getOurMimeTypedMessageOutId() {
            return ourMimeTypedMessageOutId;
        }
    }

}
