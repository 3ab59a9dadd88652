package unique.packagename.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.tabs.TabsFragmentActivity;

/** The notification tests' start and what they look at: the status bar and the tabs' badges. */
final class Notified {

    private Notified() {
    }

    /** The user signs in, opens the app past its first syncs, and it registers. */
    static TabsFragmentActivity signedIn(final AppHost host, String user) {
        DeviceContacts.register();
        final Account account = host.signedUp(user);
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 10000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return "true".equals(AccountManager.get(host.app).getUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED"))
                        && VippieApplication.getSipManager().isRegistered();
            }
        }, 10000);
        return tabs;
    }

    /** A push for news, as the push host hands it to the app's messaging service. */
    static void push(AppHost host, String key, String value) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(key, value);
        host.service(unique.packagename.service.cloud.CloudMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Waits for the app's notification with that id in the status bar. */
    static Notification shown(final AppHost host, final int id) {
        return shown(host, id, null);
    }

    /** Waits for the app's notification with that id in the status bar, showing that text when one is given. */
    static Notification shown(final AppHost host, final int id, final String text) {
        final Notification[] shown = new Notification[1];
        host.await(new AppHost.Condition() {
            public boolean holds() {
                for (StatusBarNotification posted : ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                    if (posted.getId() == id && (text == null
                            || text.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))))) {
                        shown[0] = posted.getNotification();
                    }
                }
                return shown[0] != null;
            }
        }, 10000);
        // the counts broadcast beside it reach the tabs' badges through the main thread
        host.settle(500);
        return shown[0];
    }

    /** The count on the badge of the tab (shown or not). */
    static String badge(TabsFragmentActivity tabs, int tab) {
        TextView badge = (TextView) tabs.getTabsContainer().getChildAt(tab).findViewById(R.id.badge);
        return badge.isShown() ? badge.getText().toString() : "";
    }
}
