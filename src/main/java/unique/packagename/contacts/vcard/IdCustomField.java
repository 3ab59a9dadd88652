package unique.packagename.contacts.vcard;

import ezvcard.property.TextProperty;

/**
 * vCard property carrying the app login of the shared contact.
 */
public class IdCustomField extends TextProperty {

    public IdCustomField(String login) {
        super(login);
    }

    public String getLogin() {
        return getValue();
    }
}
