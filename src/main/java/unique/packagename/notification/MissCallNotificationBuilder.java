/*
 * Builds the missed-call notification. The title depends on how many events are pending, and the
 * text names each distinct caller once. It has no expanded style and no actions, a tap opens the
 * call log tab, and notifyEvent posts it under id 11 or cancels that id when no events remain.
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
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.tabs.TabsFragmentActivity;

public class MissCallNotificationBuilder extends EventNotificationBuilder {
    public MissCallNotificationBuilder(Context context, NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_stat_call_missed;
    }

    @Override
    String getContentTitle() {
        // One event gives the single missed-call string; more events format the plural string with
        // count().
        return getEvents().size() == 1 ? mContext.getString(R.string.notification_missed_call)
                : mContext.getString(R.string.notification_many_missed_call, count());
    }

    @Override
    String getContentText() {
        String contentText;

        // With several threads, the distinct display names are joined in event order: callers A,
        // B, A give "A, B". Matching is by name text, so two callers sharing a display name appear
        // once.
        if (mThreadsSet.size() > 1) {
            StringBuilder sb = new StringBuilder();
            Set<String> contactsHset = new HashSet<>();
            for (EventData event : getEvents()) {
                String displayName = getDisplayName(event);

                if (!contactsHset.contains(displayName)) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(displayName);
                    contactsHset.add(displayName);
                }
            }
            contentText = sb.toString();
        } else {
            // One thread shows the first event's caller; no threads gives an empty string.
            contentText = mThreadsSet.size() == 1 ? getDisplayName(getEvents().get(0)) : "";
        }

        return contentText;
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
        // The line reads as name, missed-call text and the DF-formatted timestamp in brackets.
        String displayName = getDisplayName(event);

        Spannable callDetailSpannable = new SpannableString(displayName + " " + mContext.getString(R.string.missedcall_notification_ticked)
                + " (" + DF.format(new Date(event.getTimestamp())) + ")");

        // The bold span runs from 0 to the name's length, so only the caller name is bold.
        callDetailSpannable.setSpan(
                new StyleSpan(Typeface.BOLD), 0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return callDetailSpannable;
    }


    @Override
    PendingIntent getContentIntent() {
        Intent intent = TabsFragmentActivity.newInstance(mContext, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 3);
        // CLEAR_TOP brings an already open tabs activity forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request code with FLAG_UPDATE_CURRENT: one pending intent for this notification,
        // apart from the voicemail one, with its extras refreshed.
        return PendingIntent.getActivity(
                mContext, NotificationService.MISS_CALL_ID_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void notifyEvent() {
        // Posting and cancelling both use id 11, keeping the missed-call notification apart from
        // the message one under id 12.
        if (count() > 0) {
            mNotificationManager.notify(11, build());
        } else {
            mNotificationManager.cancel(11);
        }
    }
}
