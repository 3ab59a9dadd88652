/*
 * NICKNAME, IMPP and URL properties of the vCard are skipped here, whereas the library's
 * ContactOperations also writes them as nickname, IM and website rows.
 */
package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ContactOperations of ez-vcard's Android add-on (ezvcard.android, which no
 * registry serves): inserts a vCard as a new raw contact of the given account into the Contacts
 * provider, one data row per name, number, e-mail, address, organisation, note, photo and
 * X-ANDROID-CUSTOM field (which carries Android's other kinds, such as nicknames), in one batch.
 */
public class ContactOperations {
    private final Context context;
    private final String accountName;
    private final String accountType;

    public ContactOperations(Context context, String accountName, String accountType) {
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType).build());

        ContentValues name = new ContentValues();
        FormattedName formattedName = vcard.getFormattedName();
        if (formattedName != null) {
            name.put(CommonDataKinds.StructuredName.DISPLAY_NAME, formattedName.getValue());
        }
        StructuredName structuredName = vcard.getStructuredName();
        if (structuredName != null) {
            name.put(CommonDataKinds.StructuredName.GIVEN_NAME, structuredName.getGiven());
            name.put(CommonDataKinds.StructuredName.FAMILY_NAME, structuredName.getFamily());
        }
        add(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);

        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            ContentValues values = new ContentValues();
            String number = telephone.getText() != null ? telephone.getText() : telephone.getUri().getNumber();
            values.put(CommonDataKinds.Phone.NUMBER, number);
            values.put(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes()));
            add(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, values);
        }
        for (Email email : vcard.getEmails()) {
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.Email.ADDRESS, email.getValue());
            List<EmailType> types = email.getTypes();
            values.put(CommonDataKinds.Email.TYPE, types.contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
                    : types.contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK : CommonDataKinds.Email.TYPE_OTHER);
            add(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, values);
        }
        for (Address address : vcard.getAddresses()) {
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
            values.put(CommonDataKinds.StructuredPostal.CITY, address.getLocality());
            values.put(CommonDataKinds.StructuredPostal.REGION, address.getRegion());
            values.put(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
            values.put(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
            List<AddressType> types = address.getTypes();
            values.put(CommonDataKinds.StructuredPostal.TYPE, types.contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
                    : types.contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK : CommonDataKinds.StructuredPostal.TYPE_OTHER);
            add(ops, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, values);
        }
        Organization organization = vcard.getOrganization();
        List<Title> titles = vcard.getTitles();
        if (organization != null || !titles.isEmpty()) {
            ContentValues values = new ContentValues();
            if (organization != null && !organization.getValues().isEmpty()) {
                values.put(CommonDataKinds.Organization.COMPANY, organization.getValues().get(0));
            }
            if (!titles.isEmpty()) {
                values.put(CommonDataKinds.Organization.TITLE, titles.get(0).getValue());
            }
            add(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, values);
        }
        for (Note note : vcard.getNotes()) {
            ContentValues values = new ContentValues();
            values.put(CommonDataKinds.Note.NOTE, note.getValue());
            add(ops, CommonDataKinds.Note.CONTENT_ITEM_TYPE, values);
        }
        for (Photo photo : vcard.getPhotos()) {
            if (photo.getData() != null) {
                ContentValues values = new ContentValues();
                values.put(CommonDataKinds.Photo.PHOTO, photo.getData());
                add(ops, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, values);
            }
        }
        for (AndroidCustomField field : vcard.getProperties(AndroidCustomField.class)) {
            ContentValues values = new ContentValues();
            List<String> data = field.getValues();
            for (int i = 0; i < data.size() && i < 15; i++) {
                if (!TextUtils.isEmpty(data.get(i))) {
                    values.put("data" + (i + 1), data.get(i));
                }
            }
            add(ops, field.getType(), values);
        }
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static int phoneType(List<TelephoneType> types) {
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.FAX)) {
            return types.contains(TelephoneType.WORK) ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_FAX_HOME;
        }
        if (types.contains(TelephoneType.WORK)) {
            return CommonDataKinds.Phone.TYPE_WORK;
        }
        return types.contains(TelephoneType.HOME) ? CommonDataKinds.Phone.TYPE_HOME : CommonDataKinds.Phone.TYPE_OTHER;
    }

    /** A data row of the given kind belonging to the raw contact inserted first in the batch. */
    private static void add(List<ContentProviderOperation> ops, String mimeType, ContentValues values) {
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType)
                .withValues(values).build());
    }
}
