/*
 * Supplies the texts and tap intents for plain messages, the type 3 entry in the sub builder map.
 * Titles and sender prefixes come from a display name resolved by fallback, and message text comes
 * from getContent. Both intents open the chat for the event's remote SIP URI.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;

import com.jalvatra.contacts.Contact;

import java.util.Set;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.MessagesFragmentActivity;

class MessageSubBuilder extends TypedMessageSubBuilder {
    @Override
    public String getContentTitle(Context context, EventData event, IContactsDAO contactsRepository) {
        return getDisplayName(event, contactsRepository);
    }

    private String getDisplayName(EventData event, IContactsDAO contactsRepository) {
        // Fallback order is the repository contact, then the thread name when a thread exists,
        // then the event's own display name.
        Contact contact = contactsRepository.fetchByEvent(event, false);
        return contact != null ? contact.getDisplayName() :
                event.getThread() != null ? event.getThread().getName() : event.getDisplayName();
    }

    @Override
    public String getContentText(Context context, EventData event, IContactsDAO contactsRepository) {
        return getContent(context, event);
    }

    @Override
    public String getMessageDetails(Context context, EventData event, Set<Pair<String, Integer>> mThreadsSet, IContactsDAO contactsRepository) {
        // The "name: " prefix is added only when more than one thread is pending, so a single
        // thread shows just the content.
        return (mThreadsSet.size() > 1 ? getDisplayName(event, contactsRepository) + ": " : "") + getContent(context, event);
    }

    @Override
    public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData event) {
        Intent imageViewIntent = new Intent(context, AttachmentViewerActivity.class);
        // The viewer intent gets the event's attachment data through the viewer's own helper.
        AttachmentViewerActivity.addExtraDataToIntent(imageViewIntent, event);

        Intent messageChatIntent = MessagesFragmentActivity.newInstance(context, event.getRemoteSipUri(), null);

        // The chat sits below the viewer in the stack, so Back from the viewer returns to that
        // chat. Request code 12 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of
        // this code.
        return TaskStackBuilder.create(context).
                addNextIntent(messageChatIntent).
                addNextIntent(imageViewIntent).getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData event) {
        Intent messageChatIntent = MessagesFragmentActivity.newInstance(context, event.getRemoteSipUri(), null);

        PendingIntent contentIntent;
        // While CallActivity is running, only the chat is opened, without building a back stack.
        // Otherwise the chat's declared parent activities are placed beneath it.
        if (CallActivity.isRunning()) {
            // The request code is the event id cast to int, so different ids usually give separate
            // pending intents, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            contentIntent = PendingIntent.getActivity(context, (int) event.getId(), messageChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(MessagesFragmentActivity.class);
            taskStackBuilder.addNextIntent(messageChatIntent);
            contentIntent = taskStackBuilder.getPendingIntent((int) event.getId(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }
}
