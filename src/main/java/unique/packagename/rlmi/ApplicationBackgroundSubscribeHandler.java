/*
 * Unsubscribes from the presence resource list a few seconds after the application goes to the
 * background, and subscribes again as soon as it returns to the foreground. init installs the
 * foreground listener and registers the inner receiver. A background event arms an RTC_WAKEUP
 * alarm whose broadcast reaches that receiver, which unsubscribes and then holds a wake lock for
 * ten seconds. A foreground event cancels any armed alarm and subscribes at once. mAlarmIntent is
 * the shared state marking an armed alarm, and the scheduling methods and onReceive synchronize on
 * the handler instance; release undoes init.
 */
package unique.packagename.rlmi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.service.CpuWakeLock;
import unique.packagename.util.Utils;

public class ApplicationBackgroundSubscribeHandler {

    public static final boolean UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND = true;

    /**
     * Delay of 5 * 1000 = 5000 ms, added as milliseconds to the current wall-clock time in
     * startTimer.
     */
    public static final int UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY = 5 * 1000;

    private CpuWakeLock mCpuWakeLock;
    private RlmiPresenceManager mPresenceManager;
    /**
     * Gate for foreground events, set by init and cleared by release; while false the listener
     * returns before touching the alarm or the subscription.
     */
    private boolean mAreContactsFirstSynced;

    private AlarmManager mAlarmManager;

    /**
     * Non-null exactly while an unsubscribe alarm is armed: startTimer sets it, and cancelTimer or
     * onReceive clear it.
     */
    private PendingIntent mAlarmIntent;
    private static final int ALARM_INTENT_REQUEST_CODE = 1;

    // Receiver registered for the delayed unsubscribe alarm.
    private final SubscribeHandlerBroadcastReceiver mReceiver = new SubscribeHandlerBroadcastReceiver();

    private UnsubsribeTimerTask mUnsubscribeTimerTask;
    private Context mContext;

    private class UnsubsribeTimerTask extends TimerTask {

        @Override
        public void run() {
            // Acts only if this task is still the current one, so a task that has since been
            // replaced does nothing.
            synchronized (ApplicationBackgroundSubscribeHandler.this) {
                if (mUnsubscribeTimerTask == this) {
                    unsubscribeFromPresence();
                    mUnsubscribeTimerTask = null;
                }
            }
        }

    }

    public ApplicationBackgroundSubscribeHandler(Context context, RlmiPresenceManager presenceManager) {
        mPresenceManager = presenceManager;
        mAreContactsFirstSynced = false;
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mCpuWakeLock = new CpuWakeLock(mContext);
    }

    /**
     * The pending unsubscribe alarm is cancelled first so it cannot fire after the application has
     * come back to the foreground.
     */
    private synchronized void scheduleSubscribeAndCancelScheduledUnsubscribe() {
        cancelTimer();
        scheduleSubscribe();
    }

    private synchronized void scheduleSubscribe() {
        Log.d("AppBackgroundHandler subscribing...");
        mPresenceManager.subscribeToResourceList();
    }

    /**
     * Cancelling first matters because startTimer refuses to arm while mAlarmIntent is set, so
     * each background event restarts the full 5000 ms delay.
     */
    private synchronized void scheduleUnsubscribe() {
        cancelTimer();
        startTimer(UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY);
    }

    private void cancelTimer() {
        // Does nothing when no alarm is armed; the field is cleared even if the cancel throws, so
        // a later startTimer can still arm a new alarm.
        if (mAlarmIntent != null) {
            try {
                mAlarmManager.cancel(mAlarmIntent);
            }
            catch (Exception e) {
                Log.w("AppBackgroundHandler cancel alarm intent error: " + e);
            }
            mAlarmIntent = null;
            Log.d("AppBackgroundHandler current unsubscribe timer cancelled");
        }
    }

    private void startTimer(long duration) {
        if (mAlarmIntent == null) {
            try {
                Log.d(String.format("AppBackgroundHandler unsubscribe will occur in %d ms", duration));

                // create new time calendar with current time plus given duration [ms]
                final Calendar now = Calendar.getInstance();
                // Example: with the 5000 ms delay the alarm time is now plus five seconds; the
                // duration is narrowed to int for Calendar.add.
                now.add(Calendar.MILLISECOND, (int) duration);

                final Intent intent = new Intent(ACTION_ALARM);
                // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same action and
                // request code rather than reusing it.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);
                mAlarmIntent = pendingIntent;
            }
            catch (Exception e) {
                Log.w("AppBackgroundHandler start timer error: " + e);
                // On failure the handler stays disarmed, so the next background event can try
                // again.
                mAlarmIntent = null;
            }
        }
        else {
            Log.w("AppBackgroundHandler unsubscribe timer start interrupted - already started");
        }
    }

    /**
     * The same action string is used for the alarm Intent and for the receiver's IntentFilter, so
     * the receiver matches these alarms.
     */
    public static final String ACTION_ALARM = SubscribeHandlerBroadcastReceiver.class.getName();

    private class SubscribeHandlerBroadcastReceiver extends BroadcastReceiver {
        private void register() {
            try {
                IntentFilter filter = new IntentFilter(ACTION_ALARM);
                Utils.registerAppReceiver(mContext, mReceiver, filter);
            }
            catch (Exception e) {
                Log.w("ApplicationBackgroundSubscribeHandler registering receiver error: " + e);
            }
        }

        private void unregister() {
            try {
                mContext.unregisterReceiver(mReceiver);
            }
            catch (Exception e) {
                Log.w("ApplicationBackgroundSubscribeHandler unregistering receiver error: " + e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while an alarm is still armed, so a broadcast already queued when a
            // foreground event cancelled the alarm does nothing.
            synchronized (ApplicationBackgroundSubscribeHandler.this) {
                if (mAlarmIntent == null) {
                    return;
                }
                mAlarmIntent = null;
                unsubscribeFromPresence();
            }

            // keep the CPU awake for a while so the unsubscribe can complete.
            mCpuWakeLock.acquireForSpecificTimePeriod(TimeUnit.SECONDS.toMillis(10));
        }
    }

    private void unsubscribeFromPresence() {
        Log.d("AppBackgroundHandler unsubscribing...");
        mPresenceManager.unsubscribeFromResourceList();
    }

    VippieApplication.ApplicationForegroundListener foregroundListener = new VippieApplication.ApplicationForegroundListener() {

        @Override
        public void onApplicationInForeground(boolean isInForeground) {
            // Before init or after release, foreground changes are ignored.
            if (!ApplicationBackgroundSubscribeHandler.this.mAreContactsFirstSynced) {
                return;
            }
            if (isInForeground) {
                // Foreground: cancel any pending unsubscribe and subscribe immediately.
                scheduleSubscribeAndCancelScheduledUnsubscribe();
            } else {
                scheduleUnsubscribe();
            }
        };
    };

    public void onRegistered(boolean isRegistered){

    }

    /**
     * Starts listening for application foreground changes and for the unsubscribe alarm.
     */
    public void init() {
        // Set before the listener is installed, so the first foreground event after init is
        // already acted on.
        mAreContactsFirstSynced = true;
        startListeningForApplicationBackgroundEvents();
        mReceiver.register();
    }

    public void release() {
        mAreContactsFirstSynced = false;
        cancelTimer();
        stopListeningForApplicationBackgroundEvents();
        mReceiver.unregister();
        // Releases every hold taken by onReceive, including one still inside its ten-second
        // period.
        mCpuWakeLock.releaseUntilRefCountIsZero();
    }

    private void stopListeningForApplicationBackgroundEvents() {
        VippieApplication.setApplicationForegroundListener(null);
    }

    private void startListeningForApplicationBackgroundEvents() {
        VippieApplication.setApplicationForegroundListener(foregroundListener);
    }

    /**
     * With the constant set to true, the result is simply whether the application is in the
     * foreground.
     */
    public boolean isSubscribeAllowed() {
        if (UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND) {
            return VippieApplication.isApplicationInForeground();
        }
        return true;
    }

}
