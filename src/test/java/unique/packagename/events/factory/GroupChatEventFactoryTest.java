package unique.packagename.events.factory;

import com.jalvatra.sip.SipUri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.messages.ChatUsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The factory of group messages, as the events service hands it events: an outgoing one goes to
 * the server and takes its message id; an incoming one is confirmed, and once read, read.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatEventFactoryTest {

    @Test
    public void anOutgoingMessageIsSentAndAnIncomingOneConfirmedAndRead() throws Exception {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.signedUp("ann");
        String bob = ChatUsers.signUp("bob");
        ChatUsers.group(bob, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"ann\",\"dn\":\"Ann\"}]}");
        IEventFactory factory = EventFactoryProvider.getFactoryByType(4, 0);

        EventData out = GroupChatEventData.newOutgoingMessage(new SipUri("1"), "From Ann");
        factory.dispatchOutgoingEvent(host.app, out);
        assertEquals(1, out.getState());
        assertTrue(ChatUsers.history(bob), ChatUsers.history(bob).contains("MID:" + out.getConfId() + "]From Ann\""));

        // Bob's message as Ann's history gives it: incoming, new, its receipts still owed
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"From Bob\",\"mid\":true}");
        JSONArray items = new JSONArray(ChatUsers.history(bob));
        EventData in = factory.getParser().parse(items.getJSONObject(items.length() - 1).put("sb", "in").put("new", 1), false);
        assertEquals(0, in.getState());
        factory.dispatchIncomingEvent(host.app, in);
        assertEquals(1, in.getState());
        in.setNew(0);
        factory.dispatchIncomingEvent(host.app, in);
        assertEquals(2, in.getState());
        String info = ChatUsers.group(bob, "getMessageInfo", "{\"id\":1,\"mid\":" + in.getConfId() + "}");
        assertTrue(info, info.matches("\\[\\{\"l\":\"ann\",\"cf\":\"[^\"]+\",\"rd\":\"[^\"]+\"\\}\\]"));
    }
}
