/*
 * Runs two users against the test server: bob changes his presence through direct server calls,
 * while pat uses the app. Each presence change reaches the screens asynchronously, so every check
 * polls with host.await up to its timeout. The final wait reads pat's record from the server as
 * bob, so publishing is checked end to end and not only through the local icon.
 */
package unique.packagename.sip;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.calling.Calls;
import unique.packagename.contacts.Users;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * A contact who uses the app is busy: the contacts list and the conversation with him show it.
     * The user sets herself away with a note: her status icon shows it and others see it.
     */
    @Test
    public void contactsPresenceIsShownAndTheUsersOwnIsPublished() {
        final AppHost host = new AppHost();
        final String bob = Users.signUp("48600111222");
        // Bob's status and note are set before pat signs in, so pat's first sync must already
        // bring them.
        Users.as(bob, "/presence", "m=setStatus&pm={\"s\":\"busy\"}");
        Users.as(bob, "/presence", "m=setTextStatus&pm={\"ts\":\"In a meeting\"}");
        // Pat's device contact "Bob" carries bob's sign-up number in spaced international form.
        final TabsFragmentActivity tabs = Calls.signedIn(host, "pat", "Bob", "+48 600 111 222");
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.texts(tabs.getWindow().getDecorView()).contains("In a meeting");
            }
        }, 15000);

        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        host.app.startActivity(MessagesFragmentActivity.newInstance(host.app, new SipUri(bob), null)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        // waitFor blocks up to 5 s for the conversation to be on top.
        final MessagesFragmentActivity chat = host.waitFor(MessagesFragmentActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.texts(chat.getWindow().getDecorView()).contains(host.app.getString(R.string.presence_busy));
            }
        }, 10000);
        chat.finish();
        host.settle(500);

        MyProfileActivity profile = Calls.myProfile(host, tabs);
        profile.findViewById(R.id.profile_status).performClick();
        // The status dialog is taken as the latest dialog shown after the profile status was
        // clicked.
        Dialog status = ShadowDialog.getLatestDialog();
        ((EditText) status.findViewById(R.id.enter_status_et)).setText("At lunch");
        status.findViewById(R.id.presence_away).performClick();
        status.findViewById(R.id.custom_dialog_ok).performClick();
        host.settle(1000);
        ImageView icon = (ImageView) profile.findViewById(R.id.avatar_status_icon);
        // The icon is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.presence_away, shadowOf(icon.getDrawable()).getCreatedFromResId());
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Asks the server, as bob, for pat's last-active record; the reply must carry both
                // the away state and the note.
                String seen = Users.as(bob, "/presence", "m=getLastActive&pm={\"l\":\"pat\"}");
                return seen.contains("away") && seen.contains("At lunch");
            }
        }, 5000);
    }
}
