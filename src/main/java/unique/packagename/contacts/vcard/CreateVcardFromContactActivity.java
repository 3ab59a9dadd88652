/*
 * Shows a phone-book contact's name, photo and deduplicated numbers as a checked list, and on send
 * builds a vCard from the entries still checked. The contact comes from the lookup key, or from
 * the contact id when no key is given. If neither finds a contact, the activity finishes at once.
 * send reads the receiver, the reply and the current contact from the launching intent, and writes
 * the photo to the attachments folder so the vCard can name it by a temporary id. It then saves an
 * outgoing vCard event for processing and returns RESULT_OK.
 */
package unique.packagename.contacts.vcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shares a phone-book contact in a chat as a vCard: name, the numbers and addresses left checked,
 * the login of a buddy, and the photo as a temporary attachment the message uploads.
 */
public class CreateVcardFromContactActivity extends VippieActionBarActivity {
    private static final String EXTRA_CONTACT_ID = "contact_id";
    private static final String EXTRA_LOOKUP_KEY = "contact_lookup_key";
    private static final String EXTRA_RECEIVER = "receiver_uri";
    private static final String EXTRA_MESSAGES_TYPE = "messages_type";
    private static final String EXTRA_REPLAY = "replay";
    private static final String EXTRA_CURRENT_CONTACT = "current_contact";

    private Contact mContact;
    private ListView mList;

    /**
     * Builds the launching intent. receiverUri is required, because send calls buildFormattedUri
     * on it.
     */
    public static Intent newInstance(Context context, long contactId, String lookupKey, SipUri receiverUri,
                                     int messagesType, EventData replay, Contact currentContact) {
        return new Intent(context, CreateVcardFromContactActivity.class)
                .putExtra(EXTRA_CONTACT_ID, contactId)
                .putExtra(EXTRA_LOOKUP_KEY, lookupKey)
                .putExtra(EXTRA_RECEIVER, receiverUri)
                .putExtra(EXTRA_MESSAGES_TYPE, messagesType)
                .putExtra(EXTRA_REPLAY, replay)
                .putExtra(EXTRA_CURRENT_CONTACT, currentContact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lookupKey = getIntent().getStringExtra(EXTRA_LOOKUP_KEY);
        // An empty or missing lookup key falls back to the contact id, which defaults to -1 when
        // that extra is absent.
        mContact = !TextUtils.isEmpty(lookupKey) ? ContactsDAOProvider.getProvider().fetchByLookupKey(lookupKey)
                : ContactsDAOProvider.getProvider().fetchByContactId(getIntent().getLongExtra(EXTRA_CONTACT_ID, -1));
        if (mContact == null) {
            finish();
            return;
        }
        setContentView(R.layout.create_vcard_activity);
        ((TextView) findViewById(R.id.name)).setText(mContact.getDisplayName());
        AppImageLoader.getInstance().displayPhoto(mContact.getThumbnailUri(), (ImageView) findViewById(R.id.avatar_image),
                mContact.getDisplayName());

        // The LinkedHashSet keeps the numbers in their first-seen order while dropping repeats, so
        // a number stored twice on the contact becomes one row.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        for (Phone phone : mContact.getPhoneList()) {
            numbers.add(phone.getNumber());
        }
        mList = (ListView) findViewById(android.R.id.list);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<String>(numbers)));
        // Every row starts checked, so by default all numbers are shared until the user unchecks
        // some.
        for (int i = 0; i < numbers.size(); i++) {
            mList.setItemChecked(i, true);
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        List<String> checked = new ArrayList<String>();
        // Walks the rows by position, because the checked state lives in the ListView and not in
        // the adapter.
        for (int i = 0; i < mList.getCount(); i++) {
            if (mList.isItemChecked(i)) {
                checked.add((String) mList.getItemAtPosition(i));
            }
        }
        final Intent intent = getIntent();
        final SipUri receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        final Contact current = intent.getParcelableExtra(EXTRA_CURRENT_CONTACT);
        final EventData replay = intent.getParcelableExtra(EXTRA_REPLAY);
        // savePhoto runs first because the vCard carries its temporary id. A null id means no
        // avatar property is added.
        final String vCard = buildVCard(checked, savePhoto());

        ContactVCardEventData data = ContactVCardEventData.newOutgoingVCard(receiver.buildFormattedUri(), vCard);
        // The messages type falls back to 3 when the extra is missing.
        data.setType(intent.getIntExtra(EXTRA_MESSAGES_TYPE, 3));
        data.setEventDataReplay(replay);
        // Gives the event state -2 when the current contact's first buddy phone reports that it
        // blocked the user.
        if (current != null && current.getFirstBuddyPhone() != null && current.getFirstBuddyPhone().isContactBlockedYou()) {
            data.setState(-2);
        }
        data.saveForProcessing(this);
        setResult(RESULT_OK);
        finish();
    }

    private String buildVCard(List<String> numbers, String photoTempId) {
        VCard vCard = new VCard();
        vCard.setFormattedName(mContact.getDisplayName());
        for (String number : numbers) {
            // Any checked entry containing "@" is written as an email; every other entry is
            // written as a telephone number.
            if (number.contains("@")) {
                vCard.addEmail(number);
            } else {
                vCard.addTelephoneNumber(number);
            }
        }
        Phone buddy = mContact.getFirstBuddyPhone();
        // The login is added only for a buddy whose login is non-empty.
        if (buddy != null && !TextUtils.isEmpty(buddy.getLogin())) {
            vCard.addProperty(new IdCustomField(buddy.getLogin()));
        }
        if (photoTempId != null) {
            vCard.addProperty(AvatarCustomField.item(AvatarCustomField.AvatarType.TEMP_ID, photoTempId));
        }
        // The registered scribes make the two custom properties appear in the output as X-ID and
        // X-AVATAR.
        return Ezvcard.write(vCard).register(new IdentifierCustomFieldScribe()).register(new AvatarCustomFieldScribe()).go();
    }

    /**
     * Writes the contact photo as the JPEG the message uploads, named by the current time; null
     * when the contact has no photo.
     */
    private String savePhoto() {
        if (TextUtils.isEmpty(mContact.getPhotoUri())) {
            return null;
        }
        // The millisecond timestamp serves both as the file name stem and as the id returned to
        // buildVCard.
        String tempId = Long.toString(System.currentTimeMillis());
        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(mContact.getPhotoUri()));
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream returns null when the data is not a decodable image; in that case no
            // file is written.
            if (bitmap == null) {
                return null;
            }
            // The path is the attachments folder, then the id, then the extension
            // ContactVCardEventData reports. The bitmap is stored there as a JPEG at quality 90.
            FileOutputStream out = new FileOutputStream(StorageUtils.getFolder("attachments/") + tempId
                    + ContactVCardEventData.getExtension());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e(e);
            return null;
        }
        return tempId;
    }

    @Override
    public String getName() {
        // Returns null while no contact is loaded, including after onCreate has finished early.
        return mContact != null ? mContact.getDisplayName() : null;
    }
}
