/*
 * Supplies the group-chat titles, texts and tap intents for message notifications. The title is
 * the group's subject, or a generic new group chat string when the group is not found or has no
 * subject. Content text and per-message details start from the sender's name. Events whose subtype
 * maps to a group chat notification subtype get a description from GroupChatUtils, while other
 * events get the message content appended. Tapping opens the group's chat screen over its parent
 * stack, and tapping an image opens the attachment viewer with the chat screen behind it.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Locale;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;

class GCMessageSubBuilder extends TypedMessageSubBuilder {
    @Override
    public String getContentTitle(Context context, EventData event, IContactsDAO contactsRepository) {
        return getGroupChatSubject(event, context);
    }

    @Override
    public String getContentText(Context context, EventData event, IContactsDAO contactsRepository) {
        String contactText = getContactNameForGcParticipants(event, contactsRepository);
        // When fromSubtype returns null the event is handled as a plain message with content
        // below.
        EventsContract.GroupChatNotification.SubType notificationSubType = EventsContract.GroupChatNotification.SubType.fromSubtype(Integer.valueOf(event.getSubtype()));
        if (notificationSubType != null) {
            contactText = GroupChatUtils.getNotificationDescription(context, event, contactText);
        } else {
            // Example: sender Ann with content Hi gives the text Ann: Hi.
            contactText += ": " + getContent(context, event);
        }
        return contactText;
    }

    private String getContactNameForGcParticipants(EventData event, IContactsDAO contactsRepository) {
        // The name comes from the matching contact, then the event's thread name, then the event's
        // own display name.
        Contact contact = contactsRepository.fetchByEvent(event, false);
        String contactName = null;
        if (contact != null) {
            contactName = contact.getDisplayName();
        } else if (event.getThread() != null) {
            contactName = event.getThread().getName();
        } else {
            contactName = event.getDisplayName();
        }
        return contactName;
    }

    @Override
    public String getMessageDetails(Context context, EventData event, Set<Pair<String, Integer>> threadsSet, IContactsDAO contactsRepository) {
        String contactName = getContactNameForGcParticipants(event, contactsRepository);
        EventsContract.GroupChatNotification.SubType notificationSubType = EventsContract.GroupChatNotification.SubType.fromSubtype(Integer.valueOf(event.getSubtype()));
        if (notificationSubType != null) {
            contactName = GroupChatUtils.getNotificationDescription(context, event, contactName);
        } else {
            String subjectAndName = "";
            // With a single thread only the sender is prefixed; with several threads the group
            // subject is added, as in Ann @ Team: Hi.
            if (threadsSet.size() == 1) {
                subjectAndName = contactName + ": ";
            } else {
                subjectAndName = String.format(Locale.US, "%s @ %s: ", contactName, getGroupChatSubject(event, context));
            }
            contactName = subjectAndName + getContent(context, event);
        }

        return contactName;
    }

    @Override
    public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData imageAttachmentEventData) {
        Intent intentToViewFullscreenImage = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intentToViewFullscreenImage, imageAttachmentEventData);
        Intent intentToGoBackToConverstionActivity = GroupChatActivity.newInstance(context, imageAttachmentEventData.getNumber());
        // The stack puts the chat screen under the viewer, so Back leads to the conversation.
        // Request code 12 with FLAG_CANCEL_CURRENT replaces any earlier pending intent built with
        // that code.
        return TaskStackBuilder.create(context).addNextIntent(intentToGoBackToConverstionActivity).addNextIntent(intentToViewFullscreenImage).getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String getGroupChatSubject(EventData event, Context context) {
        String subject = null;
        GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context, event.getNumber());
        // A missing group or an empty subject falls through to the generic string below.
        if (group != null && !TextUtils.isEmpty(group.getSubject())) {
            subject = group.getSubject();
        }
        if (subject == null) {
            subject = context.getString(R.string.push_notyfication_new_gc);
        }
        return subject;
    }

    @Override
    public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData event) {
        Intent resultIntent = null;
        TaskStackBuilder stackBuilder = null;
        resultIntent = GroupChatActivity.newInstance(context, event.getNumber());
        stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the activity's declared parent activities beneath the chat screen.
        stackBuilder.addParentStack(GroupChatActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The event id, narrowed to int, is the request code, so different events get different
        // pending intents, and FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
        return stackBuilder.getPendingIntent((int) event.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
