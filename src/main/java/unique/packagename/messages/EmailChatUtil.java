/*
 * Builds an email share chooser that carries a chat's history as plain text, optionally with image
 * and vCard attachments. getEmailForwardIntent loads the chat's events through
 * getChatContentAsEventDataList, writes one line per event from getContentText and
 * getNameForMessage, and adds attachment streams in the same loop. Group-chat notification events
 * take a localized sentence from getGroupChatNotificationDescription; other events use their own
 * email string.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class EmailChatUtil {

    private static final String TAG = "EmailChatUtil";

    /**
     * Only type 4 (group chat, matched by group id) and type 3 (single chat, matched by number and
     * external flag) run a query. Any other type leaves the cursor null and returns an empty list.
     * Rows are sorted by timestamp, so the list follows chat order.
     */
    private static List<EventData> getChatContentAsEventDataList(Context context, SipUri from, int type) {
        Cursor cursor = null;

        switch (type) {
            case 4:
                //group chat
                cursor = context.getContentResolver().query(EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.GroupChat.JOINED_PROJECTION, "number=?", new String[] {from.getGroupChatId()}, "timestamp");
                break;
            case 3:
                //single chat
                cursor = context.getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.Message.PROJECTION, "number=? AND pay=?", new String[] {from.getSearchEventReference(), String.valueOf(from.getExternal())}, "timestamp");
                break;
            default:
                break;
        }

        List<EventData> list = new ArrayList<EventData>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    // Columns 6 and 7 are read as event type and subtype, so both projections must
                    // keep those positions.
                    int eventType = cursor.getInt(6);
                    int subType = cursor.getInt(7);

                    IEventFactory factory = EventFactoryProvider.getFactoryByType(eventType, subType);
                    // Rows that have no factory for their type and subtype are skipped.
                    if (factory != null) {
                        list.add(factory.newData(cursor));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns email Intent that has to be run with startActivity
     */
    public static Intent getEmailForwardIntent(Context context, SipUri from, int type, boolean addAttachments) {
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from((Activity) context);

        builder.setType("message/rfc822");
        builder.setChooserTitle(R.string.email_chat);
        builder.setSubject(context.getString(R.string.app_name) + " " + context.getString(R.string.email_chat));


        long sizeOfAttaches = 0;
        List<EventData> list = getChatContentAsEventDataList(context, from, type);

        StringBuilder emailText = new StringBuilder();

        for (EventData eventData : list) {
            //text
            String emailData = getContentText(context, eventData);
            // Events without text add no line, but they can still add an attachment below.
            if (!TextUtils.isEmpty(emailData)) {

                // Each line reads date, sender and text, for example "<date> - <name>: Hi",
                // followed by a newline.
                emailText.append(String.format(EMAIL_PLAIN_ENTRY_FORMAT,
                        DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(context,
                                new Date(eventData.getTimestamp())),
                        getNameForMessage(eventData),
                        emailData));
                emailText.append("\n");
            }

            if (addAttachments) {
                if (eventData instanceof ImageAttachmentEventData) {
                    String path = ((ImageAttachmentEventData)eventData).getOrigPath();
                    if (!TextUtils.isEmpty(path)) {

                        File file = new File(path);
                        if (file.exists()) {

                            // The total counts every image, even ones left out, so once it reaches
                            // 20 MB all later images are dropped. For example, images of 15, 8 and
                            // 1 MB give totals of 15, 23 and 24 MB, and only the first is
                            // attached.
                            sizeOfAttaches += file.length();
                            if (sizeOfAttaches < MAX_ATTACHMENTS_LENGTH) {
                                builder.addStream(Uri.fromFile(file));
                            }

                        }
                    }
                } else if(eventData instanceof ContactVCardEventData) {
                    ContactVCardEventData ed = (ContactVCardEventData)eventData;
                    File file = null;
                    String path = StorageUtils.getFolder("attachments/");
                    // The file is named after the last path segment of the contact name plus
                    // ".vcf" and sits in the attachments folder, so contacts with the same name
                    // reuse one path.
                    file = new File(path + getVCardFileBaseName(ed.getContactName()) + ".vcf");

                    try {
                        // vCards are attached whatever the running total is, but their size still
                        // counts against later images.
                        StorageUtils.saveStringInFile(file, ed.getVCardString());
                        sizeOfAttaches += file.length();
                        builder.addStream(Uri.fromFile(file));
                    } catch (IOException e) {
                        Log.e(TAG, "ContactVCard: Problem saving vcf file in temp directory", e);
                    }
                }
            }
        }
        builder.setText(emailText.toString());

        return builder.createChooserIntent();
    }

    /**
     * This is 20 × 1024 × 1024 bytes. An image is attached only while the total, including that
     * image, stays below this.
     */
    private static final long MAX_ATTACHMENTS_LENGTH = 20971520; // 20 MB
    private static final String EMAIL_PLAIN_ENTRY_FORMAT = "%s - %s: %s"; //Date-Name: Message

    /**
     * Keeps only the part after the last path separator, so "a/b" gives "b"; a null name becomes
     * "null".
     */
    private static String getVCardFileBaseName(String contactName) {
        return new File(String.valueOf(contactName)).getName();
    }

    /**
     * Incoming events show the other party's name; outgoing ones show the user's own display name
     * from settings.
     */
    private static String getNameForMessage(EventData ed) {
        if (ed.isIncoming()) {
            return getDisplayName(ed);
        } else {
            return VippieApplication.getSettings().getDisplayName();
        }
    }

    /**
     * Falls back from the contact's display name to the number. With no contact, it falls back
     * from the event's display name to the number. With no contact and a null eventData it returns
     * an empty string.
     */
    private static String getDisplayName(EventData eventData) {
        String displayName = "";
        Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);

        if (contact != null) {
            if(TextUtils.isEmpty(contact.getDisplayName())) {
                displayName = getNumber(eventData);
            } else {
                displayName = contact.getDisplayName();
            }
        } else if (eventData != null) {
            displayName = eventData.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = getNumber(eventData);
            }
        }

        return displayName;
    }

    /**
     * Group-chat events use the group sender from getGcFrom; others use the event's number.
     */
    private static String getNumber(EventData ed) {
        String number = "";
        if (ed.isGroupChatType()) {
            number = ed.getGcFrom();
        } else {
            number = ed.getNumber();
        }
        return number;
    }

    /**
     * A non-empty notification description wins, with the "empty" marker turned into null so the
     * caller writes no line. A null description, which comes from an unknown subtype, falls
     * through to the event's email string.
     */
    private static String getContentText(Context context, EventData eventData) {
        String message = "";
        if (eventData instanceof GroupChatEventData) {
            message = getGroupChatNotificationDescription(context, eventData);
            if (!TextUtils.isEmpty(message)) {
                if (message.equals("empty")) {
                    message = null;
                }
                return message;
            }
        }
        message = eventData.getEmailString();
        return message;
    }

    /**
     * Returns a localized sentence filled from the event's data1 and data2 fields. It returns null
     * when the subtype is not a known notification kind, and the "empty" marker for known kinds
     * that have no sentence.
     */
    private static String getGroupChatNotificationDescription(Context context, EventData eventData) {
        String description = null;
        EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());

        if (type == null) {
            return null;
        }

        switch (type) {
            case JOIN_GROUP:
                description = context.getString(R.string.gc_notification_join_simple);
                break;
            case LEAVE_GROUP:
                description = context.getString(R.string.gc_notification_left_simple);
                break;
            case DEL_GROUP:
                description = context.getString(R.string.gc_notification_group_del);
                break;
            case DEL_MEMBER:
                description = context.getString(R.string.gc_notification_deleted_simple, eventData.getData("data2"));
                break;
            case DEL_YOU:
                description = context.getString(R.string.gc_notification_deleted_local, getDisplayName(eventData));
                break;
            case SUBJECT_CHANGE:
                if (eventData.isError()) {
                    description = context.getString(R.string.gc_notification_subject_err, eventData.getData("data1"), eventData.getData("data2"));
                } else {
                    description = context.getString(R.string.gc_notification_subject_simple, eventData.getData("data1"), eventData.getData("data2"));
                }
                break;
            default:
                description = "empty";
                break;
        }

        return description;
    }


}
