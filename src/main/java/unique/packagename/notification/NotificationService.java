/*
 * Keeps the missed-call, voicemail and message notifications, the launcher badge and two count
 * broadcasts in step with the unread events in the events provider. Content observers on the
 * message, call, voicemail and group-chat URIs post one debounced message to a background handler
 * thread. The fire action sent to onStartCommand posts the same message. Once events sync has
 * finished for the account, that handler runs fireNotification. It re-reads every event marked new
 * and sorts the rows into the three builders, then posts the notifications, broadcasts the counts
 * and updates the badge. A sound and vibration play only when unread messages plus voicemails
 * grew.
 */
package unique.packagename.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;

public class NotificationService extends Service {
    public  static final int CALL_ID_NOTIFICATION = 14;
    public static final String EXTRA_COUNT = "count";
    public static final int MESSAGE_ID_NOTIFICATION = 12;
    public static final String MESSAGE_NOTIFICATION_ACTION = "com.ccphone.pbx.notification.message";
    public static final String MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION = "com.ccphone.pbx.notification.missCall_and_voicemails";
    public static final int MISS_CALL_ID_NOTIFICATION = 11;
    private static final String FIRE_NOTIFICATION_ACTION = "com.ccphone.pbx.notification.fire";
    private static final int MSG_NOTIFY = 1;
    private static final int MSG_NOTIFY_DELAY = 500;
    public static final int VOICEMAIL_ID_NOTIFICATION = 13;
    public static final String VOICEMAIL_NOTIFICATION_ACTION = "com.ccphone.pbxnotification.voicemail";
    static final String TAG = "NotificationService";

    /**
     * Event entries keyed 1 to 3. The LinkedHashMap keeps insertion order, so sEventsList, built
     * from its values after the puts, lists the call, voicemail and message-aggregate entries in
     * that order.
     */
    static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
    static final List<EventEntry> sEventsList;
    static {
        sEventsMap.put(1, new CallEventEntry());
        sEventsMap.put(2, new VoicemailEventEntry());
        sEventsMap.put(3, new MessageAggregateEventEntry());

        sEventsList = new ArrayList<EventEntry>(sEventsMap.values());
    }

    private OnDataChangedObserver mObserver;
    private ServiceHandler mServiceHandler;
    private NotificationManager mNotificationManager;

    private MessageNotificationBuilder mMessageBuilder;
    private MissCallNotificationBuilder mMissCallBuilder;
    private VoiceMailNotificationBuilder mVoicemailBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the fire action is acted on here. A start with no action, as from startService,
        // gets nothing beyond the default handling.
        if(intent != null && !TextUtils.isEmpty(intent.getAction())){
            switch (intent.getAction()){
                case FIRE_NOTIFICATION_ACTION:
                    // Removing any pending MSG_NOTIFY before reposting debounces the triggers.
                    // Several triggers within 500 ms collapse into one fireNotification run, 500
                    // ms after the last one.
                    mServiceHandler.removeMessages(MSG_NOTIFY);
                    mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Queries, ringtone playback and notification posting run on this background thread rather
        // than the main thread. The handler and the observer share its looper, so fireNotification
        // runs one call at a time.
        final HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());

        mObserver = new OnDataChangedObserver(mServiceHandler);
        // Each URI is watched with its descendants, so a change to any row under it triggers the
        // observer.
        getContentResolver().registerContentObserver(EventsContract.Message.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(EventsContract.Call.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(EventsContract.VoiceMail.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, true, mObserver);
        getContentResolver().registerContentObserver(EventsContract.GroupChat.CONTENT_URI, true, mObserver);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The builders are created once and reused. fireNotification clears and refills them on
        // each run, so their counts from the last run are still there for the growth check.
        mMessageBuilder = new MessageNotificationBuilder(this, mNotificationManager);
        mMissCallBuilder = new MissCallNotificationBuilder(this, mNotificationManager);
        mVoicemailBuilder = new VoiceMailNotificationBuilder(this, mNotificationManager);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
        mServiceHandler.removeMessages(MSG_NOTIFY);
        mServiceHandler.getLooper().quit();
        // With the field null, observer callbacks that arrive late return early instead of posting
        // to a quit looper.
        mServiceHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startService(Context ctx) {
        ctx.startService(new Intent(ctx, NotificationService.class));
    }

    public static void stopService(Context ctx) {
        ctx.stopService(new Intent(ctx, NotificationService.class));
    }

    /**
     * Unlike startService, this also schedules a notification refresh through the debounced path
     * in onStartCommand.
     */
    public static void startServiceAndFireNotifications(Context ctx) {
        Intent fireNotificationIntent = new Intent(ctx, NotificationService.class);
        fireNotificationIntent.setAction(FIRE_NOTIFICATION_ACTION);
        ctx.startService(fireNotificationIntent);
    }

    private void fireNotification(){
        // Only rows with new > 0 are read. Each run rebuilds the builders from scratch, so events
        // that are no longer new drop out.
        Cursor c = getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
                EventsContract.DataColumns.JOINED_PROJECTION,
                "new > 0", null, null);

        // Missed calls are left out of both counts, so a new missed call alone never triggers the
        // sound. Example: one new message and one voicemail before gives 2; two messages and one
        // voicemail now gives 3, so the sound plays. If one message was read as another arrived,
        // both counts are 2 and nothing plays.
        int oldEventCount = mMessageBuilder.count() + mVoicemailBuilder.count();

        mMessageBuilder.clear();
        mVoicemailBuilder.clear();
        mMissCallBuilder.clear();
        if (c != null) {
            while (c.moveToNext()) {
                       // columns 6 and 7 hold the data type and subtype
                       IEventFactory factory = EventFactoryProvider.getFactoryByType(c.getInt(6),
                               c.getInt(7));
                        if (factory != null) {
                            EventData eventData = new EventData(c);
                            // Type 1 rows go only to the missed-call builder, and only with
                            // direction 2. Other directions of type 1 are dropped.
                            if(1 == eventData.getType()){
                                if(2 == eventData.getDirection()) {
                                    mMissCallBuilder.addEvent(factory.newData(c));
                                }
                                continue;
                            }else if(3 == eventData.getType()){
                                if(1 != eventData.getDirection()){
                                    continue;
                                }
                            }else if(2 == eventData.getType()){
                                mVoicemailBuilder.addEvent(factory.newData(c));
                                continue;
                            }else if(4 == eventData.getType()){
                                // Type 4 rows reach the message builder when the subtype is
                                // NEW_GROUP or maps to no SubType (null). Every other known
                                // subtype is skipped.
                                EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());
                                if (subType != null) {
                                    switch (subType) {
                                        case NEW_GROUP:
                                            break;
                                        default:
                                            continue;
                                    }
                                }
                            }else{
                               // Any type other than 1 to 4 is ignored.
                               continue;
                            }
                            // Only rows of type 3 or 4 that passed the filters above get here.
                            mMessageBuilder.addEvent(factory.newData(c));
                        }else {
                            Log.w(TAG, "Cannot found factory for type:"+c.getInt(6)+" and subtype:"+c.getInt(7));
                        }
            }
            c.close();
        }
        int newEventCount = mMessageBuilder.count() + mVoicemailBuilder.count();

        // All three notifications are refreshed from the rebuilt lists. The voicemail builder
        // cancels its notification when its count is zero, so the clear above removes a stale one.
        mMissCallBuilder.notifyEvent();
        mMessageBuilder.notifyEvent();
        mVoicemailBuilder.notifyEvent();

        Intent mcvIntent = new Intent(MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION);
        // The missed-call plus voicemail total is broadcast apart from the message count. That
        // message count comes from getEventsCountForBadge rather than count().
        mcvIntent.putExtra(EXTRA_COUNT, mMissCallBuilder.count()+mVoicemailBuilder.count());
        sendBroadcast(mcvIntent);

        Intent msgIntent = new Intent(MESSAGE_NOTIFICATION_ACTION);
        msgIntent.putExtra(EXTRA_COUNT, mMessageBuilder.getEventsCountForBadge());
        sendBroadcast(msgIntent);

        // play only if events are increased
        if(newEventCount > oldEventCount) {
            // Each pair holds a key passed to the policy lookup and an event type. The union of
            // message and voicemail threads decides between the global policy (several threads)
            // and the one thread's own policy.
            Set<Pair<String, Integer>> set = new HashSet<Pair<String, Integer>>(mMessageBuilder.getThreadsSet());
            set.addAll(mVoicemailBuilder.getThreadsSet());
            if(set.size() > 1) {
                if(mMessageBuilder.count() > 0) {
                    // With messages present, the last event in the message list supplies the type
                    // and number. The global sound plays unless that number's policy is muted.
                    final EventData eventData = mMessageBuilder.getEvents().get(mMessageBuilder.getEvents().size() - 1);
                    if (! new PoliciesRepository().fetch(eventData.getNumber(), Policy.EVENT_TYPE_MAP.get(eventData.getType())).isMuteEnabledAndValidate()) {
                        playDefaultNotification(eventData.getType());
                    }
                }else {
                    // With only voicemails across several threads, the type comes from whichever
                    // pair the set yields first; HashSet iteration order is not defined.
                    int eventType = set.iterator().next().second;
                    playDefaultNotification(eventType);
                }
            }else {
                // Otherwise the single thread's own policy decides between mute, custom sound and
                // the global fallback.
                playCustomNotification(set.iterator().next());
            }

        }

        try {
            // Unlike the sound check, the badge total counts missed calls too. Devices without
            // launcher badge support throw, and that is only logged.
            ShortcutBadger.applyCountOrThrow(this, mMissCallBuilder.count()+mVoicemailBuilder.count()+mMessageBuilder.count());
        } catch (ShortcutBadgeException e) {
            Log.d(TAG, "Cannot show native badges on this device: " + e.getMessage());
        }

    }

    private void playDefaultNotification(int eventType) {
        // Global policy for this event type, stored under the settings_global key. No mute check
        // is done here, and the vibration runs even if no ringtone can be loaded.
        final Policy defaultPolicy = new PoliciesRepository().fetch("settings_global", Policy.EVENT_TYPE_MAP.get(eventType));
        final Uri uri = defaultPolicy.getMessageRingtoneUri();
        vibrateNotification(NotificationService.this, defaultPolicy);
        Ringtone ringtone = getRingtoneForUri(uri);
        if(ringtone != null) {
            ringtone.play();
        }
    }

    private void playCustomNotification(Pair<String, Integer> set) {
        final PoliciesRepository policiesRepository = new PoliciesRepository();
        final Policy customPolicy = policiesRepository.fetch(set.first, Policy.EVENT_TYPE_MAP.get(set.second));

        // A muted thread gets neither vibration nor sound.
        if(!customPolicy.isMuteEnabledAndValidate()) {
            Uri uri;
            Policy eventPolicy;
            // A thread without custom notification enabled uses the global policy for the same
            // type, for both vibration and ringtone.
            if (customPolicy.enableCustomNotification()) {
                eventPolicy = customPolicy;
                uri = eventPolicy.getMessageRingtoneUri();
            }else {
                // fallback to default settings
                eventPolicy = policiesRepository.fetch("settings_global", customPolicy.getType());
                uri = eventPolicy.getMessageRingtoneUri();
            }
            vibrateNotification(NotificationService.this, eventPolicy);
            // Unlike playDefaultNotification, a null URI skips the ringtone, but the vibration
            // above still runs.
            if(uri != null) {
                Ringtone ringtone = getRingtoneForUri(uri);
                if(ringtone != null) {
                    ringtone.play();
                }
            }
        }

    }



    public static void vibrateNotification(Context ctx, Policy policy) {
        knockOneTime(ctx, policy.getMessageVibrateType().getVibrationTime());
    }
    /**
     * Repeat index -1 plays the pattern once. Nothing vibrates when the ringer is silent or no
     * vibrator service is returned.
     */
    public static void knockOneTime(Context ctx, long[] pattern){
        final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && isKnockingAllowed(ctx)) {
            vibrator.vibrate(pattern, -1);
        }
    }

    public static boolean isKnockingAllowed( Context ctx) {
        final AudioManager audiomanage = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Only silent mode blocks vibration; vibrate and normal modes allow it.
        int ringerMode = audiomanage.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return false;
        } else {
            return true;
        }
    }

    private Ringtone getRingtoneForUri(Uri uri) {
        // If the policy's URI gives no Ringtone, the system default notification sound is tried;
        // the result can still be null.
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
        if(ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        return ringtone;
    }

    private class OnDataChangedObserver extends ContentObserver {

        public OnDataChangedObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The field is read once into a local because onDestroy can null it. The null check
            // drops callbacks that come after destruction.
            final ServiceHandler handler = mServiceHandler;
            if (handler == null) {
                return;
            }
            handler.removeMessages(MSG_NOTIFY);
            handler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
        }
    }

    private final class ServiceHandler extends Handler {
        /**
         * Once set to true, this stays true for the handler's life, so the account lookup stops
         * after the first success.
         */
        boolean isNotifyAllowed = false;
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        private boolean isNotifyAllowed() {
            if(isNotifyAllowed) return true;
            final Account account = Authenticator.getAccount(NotificationService.this);
            if(account != null) {
                // Notifications are held back until the account has a non-empty user-data flag for
                // finished events sync. Triggers that come before that are dropped, not queued.
                if(!TextUtils.isEmpty(AccountManager.get(NotificationService.this).getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED"))) {
                    isNotifyAllowed = true;
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void handleMessage(final Message msg) {
            if (isNotifyAllowed()) {
                fireNotification();
            }
        }
    }
}
