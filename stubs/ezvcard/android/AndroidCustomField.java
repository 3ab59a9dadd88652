package ezvcard.android;

import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for AndroidCustomField of ez-vcard's Android add-on (ezvcard.android, which no
 * registry serves): an X-ANDROID-CUSTOM property, the row of one Android contacts data kind that
 * vCard has no property for: its MIME type and its data1, data2, ... values.
 */
public class AndroidCustomField extends VCardProperty {
    private String type;
    private final List<String> values = new ArrayList<String>();

    /** The contacts data MIME type, e.g. vnd.android.cursor.item/nickname. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** data1, data2, ... in order. */
    public List<String> getValues() {
        return values;
    }
}
