/*
 * Lets ez-vcard handle IdCustomField: _parseValue turns the plain text of an X-ID line back into
 * the field holding the login.
 */
package unique.packagename.contacts.vcard;

import ezvcard.io.scribe.StringPropertyScribe;

/**
 * Reads and writes IdCustomField as "X-ID".
 */
public class IdentifierCustomFieldScribe extends StringPropertyScribe<IdCustomField> {

    public IdentifierCustomFieldScribe() {
        super(IdCustomField.class, "X-ID");
    }

    @Override
    protected IdCustomField _parseValue(String value) {
        return new IdCustomField(value);
    }
}
