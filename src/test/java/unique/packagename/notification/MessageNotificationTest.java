package unique.packagename.notification;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.contacts.Users;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @Test
    public void aPushedGroupMessageIsSyncedInNotifiedCountedAndOpensItsChat() throws Exception {
        AppHost host = new AppHost();
        TabsFragmentActivity tabs = Notified.signedIn(host, "nora");
        // another user makes a group with her and writes in it; the provider tells her app by push
        String bob = Users.signUp("4915100001");
        String group = Users.as(bob, "/gch.ashx", "gm=addGroup&pm={\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"nora\",\"dn\":\"Nora\"}]}");
        Users.as(bob, "/gch.ashx", "gm=sendMessage&pm={\"id\":" + group.replaceAll(".*\"id\":(\\d+).*", "$1") + ",\"dn\":\"Bob\",\"mb\":\"Hi Nora\"}");
        Notified.push(host, "key", "m");

        Notification message = Notified.shown(host, NotificationService.MESSAGE_ID_NOTIFICATION);
        assertEquals("Trip", shadowOf(message).getContentTitle().toString());
        assertEquals("Trip: Hi Nora", shadowOf(message).getContentText().toString());
        assertEquals("1", Notified.badge(tabs, 1));

        // a voicemail comes beside the chat, then another: two threads sound the default ringtone, which this
        // host lacks, and the next voicemail is still notified
        AppHost.server().missedCall("nora", "bob", true);
        Notified.push(host, "type", "vm");
        Notified.shown(host, NotificationService.VOICEMAIL_ID_NOTIFICATION);
        AppHost.server().missedCall("nora", "cleo", true);
        Notified.push(host, "type", "vm");
        Notified.shown(host, NotificationService.VOICEMAIL_ID_NOTIFICATION, "cleo");

        message.contentIntent.send();
        GroupChatActivity chat = host.waitFor(GroupChatActivity.class, 5000);
        host.settle(1000);
        assertTrue(AppHost.describe(chat), AppHost.describe(chat).contains("Hi Nora"));

        // a second group of his, whose messages the server numbers after the first group's, reaches her too
        String ski = Users.as(bob, "/gch.ashx", "gm=addGroup&pm={\"gs\":\"Ski\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"nora\",\"dn\":\"Nora\"}]}");
        Users.as(bob, "/gch.ashx", "gm=sendMessage&pm={\"id\":" + ski.replaceAll(".*\"id\":(\\d+).*", "$1") + ",\"dn\":\"Bob\",\"mb\":\"Snow\"}");
        Notified.push(host, "key", "m");
        Notified.shown(host, NotificationService.MESSAGE_ID_NOTIFICATION, "Ski: Snow");
    }
}
