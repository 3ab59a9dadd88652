package unique.packagename.contacts.vcard;

import ezvcard.io.scribe.StringPropertyScribe;

/**
 * Reads and writes AvatarCustomField as "X-AVATAR"; its TYPE parameter comes along with it.
 */
public class AvatarCustomFieldScribe extends StringPropertyScribe<AvatarCustomField> {

    public AvatarCustomFieldScribe() {
        super(AvatarCustomField.class, "X-AVATAR");
    }

    @Override
    protected AvatarCustomField _parseValue(String value) {
        return new AvatarCustomField(value);
    }
}
