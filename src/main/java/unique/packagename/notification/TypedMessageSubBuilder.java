/*
 * Base for the per-type message notification builders. Subclasses supply the title, text, details
 * and the tap and image-view intents for an event, and getContent gives the shared body text by
 * subtype.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Set;

import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;

abstract class TypedMessageSubBuilder {

    abstract String getMessageDetails(Context ctx, EventData eventData, Set<Pair<String,Integer>> threadsSet, IContactsDAO dao);
    abstract String getContentTitle(Context ctx, EventData eventData, IContactsDAO dao);
    abstract String getContentText(Context ctx, EventData eventData, IContactsDAO dao);
    abstract PendingIntent getContentIntent(Context ctx, Set<Pair<String,Integer>> threadsSet, EventData eventData);
    abstract PendingIntent getImageViewPendingIntent(Context ctx, ImageAttachmentEventData eventData);

    protected  String getContent(Context ctx, EventData eventData) {
        // Subtype 0 replaces the EmojiMap text with data1. Subtype 5 appends a space and data2,
        // and subtype 6 appends data5 with no separator. Any other subtype keeps the EmojiMap text
        // unchanged.
        String content = EmojiMap.getContent(ctx, eventData.getSubtype());

        switch (eventData.getSubtype()) {
            case 0:
                content = eventData.getData("data1");
                break;
            case 5:
                content += " " + eventData.getData("data2");
                break;
            case 6:
                content += eventData.getData("data5");
                break;
        }

        return content;
    }
}
