/*
 * Stores a shared contact card as an event. The raw vCard text lives in data1 and is parsed with
 * ez-vcard, using custom scribes for avatar and identifier fields. Parsing fills the formatted
 * name (data2) and the login (data3), and puts the avatar id in data4 when it is an attachment id
 * or data5 when it is a temporary id. Photo files are located under the attachments folder as id
 * plus ".jpg", with the final id preferred over the temporary one. replaceTempPhotoId rewrites the
 * stored text with a final avatar id, and forwarding copies a temporary photo file so the new
 * event has its own copy.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.android.AndroidCustomFieldScribe;
import ezvcard.io.chain.ChainingTextWriter;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.contacts.vcard.AvatarCustomFieldScribe;
import unique.packagename.contacts.vcard.IdCustomField;
import unique.packagename.contacts.vcard.IdentifierCustomFieldScribe;
import unique.packagename.events.EventsContract;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventData extends EventData {

    private final static String TAG = "ContactVCardEventData";

    /**
     * Attachment properties header. getPropertiesSection fills both the RID and the "or" value
     * with 0.
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";

    public static ContactVCardEventData newOutgoingVCard(SipUri to, String vCard) {
        ContactVCardEventData data = new ContactVCardEventData(to, new Date().getTime(), 0, vCard);
        // The conf id is six hex characters from the first block of a random UUID.
        data.setConfId(UUID.randomUUID().toString().substring(2,8));
        return data;
    }

    public ContactVCardEventData() {
    }

    private void parseAvatarProperties(VCard vcard) {
        AvatarCustomField avatarCustomField = vcard.getProperty(AvatarCustomField.class);
        if (avatarCustomField != null) {
            // An ATT_ID avatar fills data4 and a TEMP_ID avatar fills data5. Any other type, or no
            // avatar, leaves both unchanged.
            if (AvatarCustomField.AvatarType.ATT_ID.equals(avatarCustomField.getType())) {
                setData("data4", avatarCustomField.getValue());
            } else if (AvatarCustomField.AvatarType.TEMP_ID.equals(avatarCustomField.getType())) {
                setData("data5", avatarCustomField.getValue());
            }
        }
    }

    private ContactVCardEventData(SipUri to, long timestamp, int direction, String vCard) {
        super(to, timestamp, direction);
        // The vCard should hold a card with a formatted name. Otherwise parseVCard stores
        // only the fields it can read.
        parseVCard(vCard);
        setSubtype(5);
    }

    public void parseVCard(String vCard) {
        // The raw text is stored first, so it is kept even when parsing fails and the remaining
        // fields stay unset.
        setData("data1", vCard);
        VCard parsed = parseVCardFromText(vCard);
        if (parsed == null) {
            return;
        }
        // A card without a formatted name leaves data2 untouched. data3 is always written, as ""
        // when the card has no identifier field.
        if (parsed.getFormattedName() != null) {
            setData("data2", parsed.getFormattedName().getValue());
        }
        setData("data3", parseContactLogin(parsed));
        parseAvatarProperties(parsed);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ContactVCardEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ContactVCardEventData> CREATOR = new Parcelable.Creator<ContactVCardEventData>() {
        @Override
        public ContactVCardEventData createFromParcel(Parcel source) {
            return new ContactVCardEventData(source);
        }

        @Override
        public ContactVCardEventData[] newArray(int size) {
            return new ContactVCardEventData[size];
        }
    };

    private String parseContactLogin(VCard vCard) {
        // Defaults to "" when the card has no IdCustomField.
        String login = "";
        IdCustomField customField = vCard.getProperty(IdCustomField.class);
        if (customField != null) {
            login = customField.getLogin();
        }
        return login;
    }

    public String getContactLogin() {
        return getData("data3");
    }

    public void replaceTempPhotoId(String photoId) {
        // Requires data1 to parse, since getVCard returns null for unreadable text.
        VCard vCard = getVCard();
        // All avatar properties are dropped, so an old TEMP_ID entry is replaced rather than kept
        // beside the new one.
        vCard.removeProperties(AvatarCustomField.class);
        ChainingTextWriter callbacks = Ezvcard.write(vCard);
        callbacks.register(new IdentifierCustomFieldScribe());
        callbacks.register(new AvatarCustomFieldScribe());
        AvatarCustomField avatarProperty = AvatarCustomField.item(AvatarCustomField.AvatarType.ATT_ID, photoId);
        // The avatar is added after Ezvcard.write but before go(), which performs the
        // serialization, so the new ATT_ID appears in the output.
        vCard.addProperty(avatarProperty);
        // Only data1 changes. data4 and data5 keep their old values until the text is parsed
        // again.
        setData("data1", callbacks.go());
    }

    private VCard parseVCardFromText(String vCard) {
        VCard vcard = null;
        // Registering the custom scribes lets getProperty find avatar and identifier fields as
        // typed properties.
        VCardReader reader = new VCardReader(vCard);
        reader.registerScribe(new AndroidCustomFieldScribe());
        reader.registerScribe(new AvatarCustomFieldScribe());
        reader.registerScribe(new IdentifierCustomFieldScribe());
        try {
            // Only the first card in the text is read. An IOException is logged and yields null,
            // and text with no card also yields null.
            vcard = reader.readNext();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }
        return vcard;
    }

    @Override
    public String getPropertiesSection() {
        // Locale.US keeps the digits ASCII. The result is ~[ATT RID:'0' type:'5' ext:'.vcf'
        // or:'0'].
        return String.format(Locale.US, AttFormat, 0, 5, ".vcf", 0);
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public
    String getEmailString() {
        // Contact name "Ann" gives "Ann.vcf".
        return getContactName()+".vcf";
    }

    public String getContactName() {
        return getData("data2");
    }

    public ContactVCardEventData(Cursor c) {
        super(c);
    }

    public ContactVCardEventData(EventData data) {
        super(data);
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.ContactVCard.CONTENT_URI;
    }

    public String getVCardString() {
        return getData("data1");
    }

    public VCard getVCard() {
        return parseVCardFromText(getData("data1"));
    }

    public String getPhotoContentType() {
        return "image/jpeg";
    }

    public static String getExtension() {
        return ".jpg";
    }

    public String getPhotoId() {
        return getData("data4");
    }

    public void setPhotoId(String photoId) {
        setData("data4", photoId);
    }

    public String getPhotoTempId() {
        return getData("data5");
    }

    public String getPhotoPath() {
        return getFilePath(getPhotoId());
    }

    public String getPhotoTempPath() {
        return getFilePath(getPhotoTempId());
    }

    public void setPhotoTempId(String photoId) {
        setData("data5", photoId);
    }

    public String resolvePhotoPath() {
        // The temporary id is used only when the final id is empty. Final id "" with temporary id
        // "1234" gives the attachments folder path followed by "1234.jpg".
        return !TextUtils.isEmpty(getPhotoId()) ? getFilePath(getPhotoId()) : getFilePath(getPhotoTempId());
    }

    private String getFilePath(String fileName) {
        return StorageUtils.getFolder("attachments/") + fileName + getExtension();
    }

    @Override
    public EventData getNewData() {
        return new ContactVCardEventData();
    }

    @Override
    public EventData cloneDataToForward(String to, String from, int direction) {
        ContactVCardEventData forward = (ContactVCardEventData) super.cloneDataToForward(to, from, direction);
        // Only a photo still under a temporary id is copied. The forward gets a new temporary id
        // from the current time in milliseconds and its own file. If the copy fails, its temporary
        // id is cleared so it points at no file.
        if (TextUtils.isEmpty(getPhotoId()) && !TextUtils.isEmpty(getPhotoTempId())) {
            try {
                forward.setPhotoTempId(Long.toString(new Date().getTime()));
                StorageUtils.copyFile(getPhotoTempPath(), forward.getPhotoTempPath());
            } catch (IOException e) {
                Log.e(TAG, "", e);
                forward.setPhotoTempId("");
            }
        }
        return forward;
    }
}
