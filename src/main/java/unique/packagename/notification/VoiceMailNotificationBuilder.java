/*
 * Builds the single voicemail notification from the events the service adds. It supplies the icon,
 * a title, a text of caller names and a tap intent that opens the calls log on its voicemail view.
 * notifyEvent posts the notification under the voicemail id while events remain and cancels it
 * once the list is empty, so a cleared, empty builder removes a stale notification.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.tabs.TabsFragmentActivity;

public class VoiceMailNotificationBuilder extends EventNotificationBuilder{
    public VoiceMailNotificationBuilder(Context context, NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_stat_chat;
    }

    @Override
    String getContentTitle() {
        // Exactly one event uses the single-voicemail string. Otherwise the plural string is
        // formatted with count().
        if(getEvents().size() == 1){
            return mContext.getString(R.string.voicemail_notification_ticked);
        }else {
            return mContext.getString(R.string.voicemail_notification_text, count());
        }
    }

    @Override
    String getContentText() {
        String detail;
        // With several threads, the text is the distinct display names in event order, joined by
        // commas; for example, events from A, B, A give "A, B".
        if(mThreadsSet.size() > 1) {
            StringBuilder detailBuilder = new StringBuilder();
            Set<String> displayNames = new HashSet<>();
            for (EventData eventData : getEvents()) {
                String displayName = getDisplayName(eventData);
                if (!displayNames.contains(displayName)) {
                    if (detailBuilder.length() > 0) {
                        detailBuilder.append(", ");
                    }
                    detailBuilder.append(displayName);
                    displayNames.add(displayName);
                }
            }
            detail = detailBuilder.toString();
        }else if(mThreadsSet.size() == 1){
            detail = getDisplayName(getEvents().get(0));
        }else{
            detail = "";
        }
        return detail;
    }

    @Override
    NotificationCompat.Style getInboxStyle() {
        return null;
    }

    @Override
    List<NotificationCompat.Action> getActions() {
        return null;
    }


    private Spannable getCallDetail(EventData event) {
        String displayName = getDisplayName(event);
        Spannable span = new SpannableString(displayName+ " "+mContext.getString(R.string.voicemail_notification_ticked)
                +" ("+DF.format(new Date(event.getTimestamp()))+")");
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    @Override
    PendingIntent getContentIntent() {
        Intent deleteIntent = TabsFragmentActivity.newInstance(mContext, TabsFragmentActivity.Tabs.TAB_CALLSLOG,
                CallsLogCursorFragment.EXTRA_SHOW_VOICEMAIL);
        // CLEAR_TOP closes the activities above an existing tabs activity in the task rather than
        // stacking a new one on top of them.
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request code with FLAG_UPDATE_CURRENT: one PendingIntent for this notification,
        // apart from the missed-call one, with its extras refreshed on every build.
        return PendingIntent.getActivity(mContext, NotificationService.VOICEMAIL_ID_NOTIFICATION, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void notifyEvent() {
        // Posting under the fixed VOICEMAIL_ID_NOTIFICATION replaces the previous voicemail
        // notification instead of adding another.
        if(count() > 0) {
            mNotificationManager.notify(NotificationService.VOICEMAIL_ID_NOTIFICATION, build());
        } else {
            mNotificationManager.cancel(NotificationService.VOICEMAIL_ID_NOTIFICATION);
        }
    }

}
