package ezvcard.android;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for AndroidCustomFieldScribe of ez-vcard's Android add-on (ezvcard.android, which no
 * registry serves): reads and writes X-ANDROID-CUSTOM, a MIME type followed by the data values,
 * all separated by semicolons ("vnd.android.cursor.item/nickname;Bob;1;;...").
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

    public AndroidCustomFieldScribe() {
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, WriteContext context) {
        List<String> parts = new ArrayList<String>();
        parts.add(property.getType());
        parts.addAll(property.getValues());
        return VObjectPropertyValues.writeSemiStructured(parts, false, true);
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardParameters parameters, ParseContext context) {
        List<String> parts = VObjectPropertyValues.parseSemiStructured(value);
        AndroidCustomField property = new AndroidCustomField();
        if (!parts.isEmpty()) {
            property.setType(parts.get(0));
            property.getValues().addAll(parts.subList(1, parts.size()));
        }
        return property;
    }
}
