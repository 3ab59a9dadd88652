package unique.packagename.contacts.vcard;

import ezvcard.property.TextProperty;

/**
 * vCard property naming the photo of the shared contact: an uploaded attachment id (ATT_ID) or
 * the local id of a photo not uploaded yet (TEMP_ID). The kind travels as the TYPE parameter.
 */
public class AvatarCustomField extends TextProperty {

    public enum AvatarType {
        ATT_ID, TEMP_ID
    }

    public AvatarCustomField(String value) {
        super(value);
    }

    public static AvatarCustomField item(AvatarType type, String value) {
        AvatarCustomField field = new AvatarCustomField(value);
        field.getParameters().setType(type.name());
        return field;
    }

    /**
     * Null when the TYPE parameter is missing or unknown.
     */
    public AvatarType getType() {
        String type = getParameters().getType();
        for (AvatarType avatarType : AvatarType.values()) {
            if (avatarType.name().equalsIgnoreCase(type)) {
                return avatarType;
            }
        }
        return null;
    }
}
