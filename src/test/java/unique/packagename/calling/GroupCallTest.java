/*
 * Runs a group conference call end to end: another user creates a group that includes the test
 * user, the test user calls from the group chat, and the test checks the call timer, the server's
 * conference status and that the call view is no longer visible after hang-up.
 */
package unique.packagename.calling;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.Users;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    /**
     * In a group's chat the user calls the group: the call joins the group's conference room, the
     * other members are invited to it, and the user leaves it again.
     */
    @Test
    public void aGroupChatCallJoinsTheConferenceAndInvitesTheMembers() {
        final AppHost host = new AppHost();
        String bob = Users.signUp("48600111222");
        Calls.signedIn(host, "gina");
        // The group is created through the web API as bob, with gina as its member; the reply is
        // JSON text.
        String group = Users.as(bob, "/gch.ashx", "gm=addGroup&pm={\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"gina\",\"dn\":\"Gina\"}]}");
        // The greedy prefix makes this take the digits after the last "id": in the reply, so
        // {"id":42,...} gives 42; a reply with no match leaves gid as the whole reply.
        String gid = group.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        host.app.startActivity(GroupChatActivity.newInstance(host.app, gid));
        GroupChatActivity chat = host.waitFor(GroupChatActivity.class, 5000);

        shadowOf(chat).clickMenuItem(R.id.gc_action_call_conference);
        final CallGroupChatActivity call = host.waitFor(CallGroupChatActivity.class, 5000);
        // One second is allowed to pass so the timer has shown a time before it is read.
        host.settle(1000);
        TextView time = (TextView) call.findViewById(R.id.call_time);
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d"));
        // The conference status, fetched as bob, must contain an entry whose "l" is bob's id.
        String conference = Users.as(bob, "/groupchat/" + gid + "/conference/status", "");
        assertTrue(conference, conference.contains("\"l\":\"" + bob + "\""));

        call.findViewById(R.id.call_end_btn).performClick();
        host.settle(1000);
        // After hang-up and another second, the call fragment container must be hidden or gone.
        assertTrue(call.findViewById(R.id.call_fragment_container).getVisibility() != android.view.View.VISIBLE);
    }
}
