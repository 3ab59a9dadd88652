/*
 * Builds and posts the chat-message notification from the events gathered through addEvent. Title,
 * text, large icon, style, actions, light colour and tap intent all depend on how many threads
 * (mThreadsSet) and how many events (count()) are pending. With one thread, most of the work goes
 * to a TypedMessageSubBuilder picked by the first event's type. With several threads, generic
 * app-level strings are used and a tap opens the messages tab. notifyEvent posts the result under
 * id 12, or cancels that id when no events remain.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

class MessageNotificationBuilder extends EventNotificationBuilder {
    public static final String THUMB_PREFIX = "thumb_";

    /**
     * Static and shared by every instance. Only types 3 and 4 are registered, so getSubBuilder
     * returns null for any other type, and the callers here use its result without a null check.
     */
    private static final HashMap<Integer, TypedMessageSubBuilder> sSubBuilders = new HashMap<>();

    // Sub builders keyed by event type: 3 is a plain message, 4 a group chat message
    static {
        sSubBuilders.put(3, new MessageSubBuilder());
        sSubBuilders.put(4, new GCMessageSubBuilder());
    }

    static TypedMessageSubBuilder getSubBuilder(int type) {
        return sSubBuilders.get(type);
    }

    /**
     * Counts every addEvent call since the last clear(), kept apart from count() and read through
     * getEventsCountForBadge.
     */
    private int eventsCountForBadge = 0;

    MessageNotificationBuilder(Context context, NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    void addEvent(EventData event) {
        // The event is stored by the base class first, then counted.
        super.addEvent(event);
        eventsCountForBadge++;
    }

    @Override
    public void clear() {
        super.clear();
        eventsCountForBadge = 0;
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_stat_chat_new;
    }

    @Override
    protected Bitmap getLargeIcon() {
        // The first event decides: a type 4 event uses the group chat photo, any other type uses
        // the base class icon.
        if (getEvent().getType() == 4) {
            return getGroupChatPhoto();
        } else {
            return super.getLargeIcon();
        }
    }

    private Bitmap getGroupChatPhoto() {
        // A photo is only loaded for exactly one thread; with several threads, null is returned
        // and no group photo is shown.
        if (mThreadsSet.size() == 1) {
            String displayName = getEvent().getThread().getName();
            Uri avatarUri = null;

            // Cache hit: the same number as last time reuses the stored avatar Uri without
            // touching the file system.
            if (getEvent().getNumber().equals(currentRemotePartyPair.first)) {
                avatarUri = currentRemotePartyPair.second;

            } else if (getAvatarFilePath() != null && new File(getAvatarFilePath()).exists()) {
                avatarUri = Uri.parse(getAvatarFilePath());
                // Remembers the number and Uri so the next call for the same number takes the
                // cache branch.
                currentRemotePartyPair = new Pair<>(getEvent().getNumber(), avatarUri);
            }

            Bitmap bmp;

            if (avatarUri != null) {
				bmp = AppImageLoader.getInstance().loadPhotoSync(avatarUri.toString(), mContext, displayName, true);
            } 
			else {
				// With no avatar found, the loader gets a null Uri together with the thread name.
				bmp = AppImageLoader.getInstance().loadPhotoSync(null, mContext, displayName, true);
            }
            return bmp;
        } else {
            return null;
        }
    }

    private String getAvatarFilePath() {
        return StorageUtils.getFolder("avatars/") + getEvent().getNumber() + ".jpg";
    }

    @Override
    String getContentTitle() {
        // Several threads give the app name; one thread gives the sub builder's title for the
        // first event.
        return mThreadsSet.size() > 1 ? mContext.getString(R.string.app_name)
                : getSubBuilder(getEvent().getType()).getContentTitle(mContext, getEvent(), mContactsRepository);
    }

    @Override
    String getContentText() {

        // Three cases, e.g. 2 threads and 5 events format the few-chats string with (5, 2); one
        // thread with one event uses the sub builder's text; any other mix formats the multi
        // string with count().
        return mThreadsSet.size() > 1 ? mContext.getString(R.string.notifications_new_multi_few_chats, count(), mThreadsSet.size())
                : mThreadsSet.size() == 1 && count() == 1 ? getSubBuilder(getEvent().getType())
                .getContentText(mContext, getEvent(), mContactsRepository)
                : mContext.getString(R.string.notifications_new_multi, count());
    }


    @Override
    NotificationCompat.Style getInboxStyle() {
		
        // Image message. In this case we show big image in notification's bottom
        if (mThreadsSet.size() == 1 && count() == 1 && 2 == getEvent().getSubtype()) {
			String thumbPath = ((ImageAttachmentEventData) getEvent()).getThumpPath();
			Bitmap loadedImage = null;
			File file = new File(thumbPath);
            // If the thumbnail file is missing, the big picture is set to null and only the
            // summary text is shown.
            if (file.exists()) {
               loadedImage = AppImageLoader.getInstance().loadImageSync(thumbPath);
            }
            return new NotificationCompat.BigPictureStyle()
                    .bigPicture(loadedImage)
                    .setSummaryText(getMessageDetail(getEvent()));
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Show at most the last 7 messages
            for (int i = Math.max(count() - 7, 0); i < count(); i++) {
                inboxStyle.addLine(getMessageDetail(getEvents().get(i)));
            }
            return inboxStyle.setSummaryText(getSummaryText());
        }
    }


    @Override
    protected NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder resultBuilder = super.getNotificationBuilder();
        Integer color = getColorFromPolicy();
        if (color != null) {
            // Lights use the policy colour with 100 ms on and 200 ms off, and are left unset when
            // the policy gives no colour.
            resultBuilder.setLights(color, 100, 200);
        }
        return resultBuilder;
    }

    @Nullable
    private Integer getColorFromPolicy() {
        // Takes whichever thread the set's iterator yields first, so the set must not be empty.
        // The thread's type is mapped through Policy.EVENT_TYPE_MAP to fetch its policy.
        Pair<String, Integer> threadPair = mThreadsSet.iterator().next();
        Policy thisConversationPolicy = policiesRepository.fetch(threadPair.first, Policy.EVENT_TYPE_MAP.get(threadPair.second));
        Integer color = null;
        // A conversation with custom notification settings uses its own light settings; otherwise
        // the global policy of the same type decides. Either way, the colour is null when the
        // light is disabled.
        if (thisConversationPolicy.enableCustomNotification()) {
            color = thisConversationPolicy.isEnableMessageLight() ? thisConversationPolicy.getMessageLightColor()
                    : null;
        } else {
            Policy globalPolicy = policiesRepository.fetch("settings_global", thisConversationPolicy.getType());
            color = globalPolicy.isEnableMessageLight() ? globalPolicy.getMessageLightColor() : null;
        }
        return color;
    }

    @Override
    List<NotificationCompat.Action> getActions() {
        // Returns null rather than an empty list when there is nothing to add; only a lone image
        // message gets an action.
        List<NotificationCompat.Action> actionsList = null;
        // Add "View" action handler for image messages
        if (mThreadsSet.size() == 1 && count() == 1 && 2 == getEvents().get(0).getSubtype()) {
            actionsList = new ArrayList<>(1);
            actionsList.add(getImageViewAction((ImageAttachmentEventData) getEvent()));
        }
        return actionsList;
    }

    private NotificationCompat.Action getImageViewAction(ImageAttachmentEventData event) {
        final String caption = mContext.getString(R.string.message_notification_view_image);

        return new NotificationCompat.Action(R.drawable.att_view_down,
                caption,
                getSubBuilder(event.getType()).getImageViewPendingIntent(mContext, event));
    }

    private CharSequence getMessageDetail(EventData event) {
        return getSubBuilder(event.getType())
                .getMessageDetails(mContext, event, mThreadsSet, mContactsRepository);
    }

    private String getSummaryText() {
        // With several threads the summary repeats the content text; a single message gets the
        // new-message string; other cases get the multi string with count().
        return mThreadsSet.size() > 1 ? getContentText()
                : mThreadsSet.size() == 1 && count() == 1 ? mContext.getString(R.string.notifications_new_message)
                : mContext.getString(R.string.notifications_new_multi, count());
    }

    private EventData getEvent() {
        // Needs at least one event, since get(0) on an empty list throws.
        return getEvents().get(0);
    }

    @Override
    PendingIntent getContentIntent() {
        PendingIntent contentIntent = null;
        if (mThreadsSet.size() > 1) {
            // Several threads open the messages tab with CLEAR_TOP. Request code 12 with
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent under that code before making
            // a new one.
            Intent intent = TabsFragmentActivity.newInstance(mContext, TabsFragmentActivity.Tabs.TAB_MESSAGES);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(
                    mContext, 12, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            contentIntent = getSubBuilder(getEvent().getType())
                    .getContentIntent(mContext, mThreadsSet, getEvent());
        }
        return contentIntent;
    }

    public int getEventsCountForBadge() {
        return eventsCountForBadge;
    }

    @Override
    void notifyEvent() {
        // The same id 12 is used to post and to cancel, so an empty builder removes its own
        // notification.
        if (count() > 0) {
            mNotificationManager.notify(12, build());
        } else {
            mNotificationManager.cancel(12);
        }
    }
}
