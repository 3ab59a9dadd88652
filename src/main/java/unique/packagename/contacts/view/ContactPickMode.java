package unique.packagename.contacts.view;

/**
 * What a tap on a contact row does. Stored in fragment arguments as its ordinal.
 */
public enum ContactPickMode {
    NORMAL,
    PICK_PHONE_NUMBER,
    PICK_PHONE_NUMBER_FOR_SHARE,
    PICK_PHONE_NUMBER_FOR_TELL,
    PICK_PHONE_NUMBER_FOR_TELL_SMS,
    PICK_MULTIPLE_VIPPIE_NUMBER,
    PICK_CONTACT_ID
}
