/*
 * Drives a group chat end to end in a Robolectric-hosted app, with the second user's side played
 * through server calls. One user signs in with a two-member group, turns GPS on in the shadow
 * location service, picks a position on the map and sends it, and the test reads the payload back
 * from the other member's server history. The other member then posts a location through the
 * server, and a push brings it into the open conversation, where tapping it opens a read-only map.
 * Last, the group info screen's recent-locations map must hold both positions, the sent one first.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The user's position is picked on the map and sent; a member's location opens on the map,
     * and the recent-locations map shows both.
     */
    @Test
    public void aPickedLocationIsSentAReceivedOneOpensOnTheMapAndBothAreRecent() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        String ann = Users.signUp("48600333444");
        final String bob = Users.signUp("48600111222");
        // The group has the signed-in user and one other member, so the member's server history
        // also holds this thread; openGroup later waits for exactly one thread.
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}");
        // Passing false leaves the first contacts sync to run after the app starts.
        ChatUsers.signInAndStart(host, ann, false);
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is marked enabled before the map picker opens; the fix itself arrives later through
        // simulateLocation.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final GroupChatActivity chat = ChatUsers.openGroup(host);

        ChatUsers.attach(host, chat, R.string.location_attachment);
        MapActivity pick = host.waitFor(MapActivity.class, 5000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // the camera flies to the fix, then the marker is dropped there
        host.settle(3500);
        // The send button is expected to be enabled once a position is marked.
        assertTrue(pick.findViewById(R.id.map_goButton).isEnabled());
        pick.findViewById(R.id.map_goButton).performClick();
        // Each poll fetches the member's history again from the server, so this waits until the
        // upload has been stored there.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.history(bob).contains("~[LOC J:'");
            }
        }, 15000);
        // The leading greedy (?s).* makes the group capture the payload of the last location
        // token, e.g. "...~[LOC J:'abc']..." becomes "abc".
        String sent = ChatUsers.history(bob).replaceAll("(?s).*~\\[LOC J:'([^']*)'.*", "$1");
        // Only the start of the decoded JSON array is checked, so the fields after la and lo are
        // free to vary.
        assertTrue(new String(Base64.decode(sent, Base64.DEFAULT), "UTF-8").startsWith("[{\"la\":52.2297,\"lo\":21.0122,"));

        // The incoming message uses the same shape: a place object with la, lo, the description d
        // and empty n, u and a, then an object holding z. NO_WRAP keeps the Base64 free of line
        // breaks inside the quoted token.
        String pier = Base64.encodeToString("[{\"la\":54.35,\"lo\":18.65,\"d\":\"Pier\",\"n\":\"\",\"u\":\"\",\"a\":\"\"},{\"z\":12}]"
                .getBytes("UTF-8"), Base64.NO_WRAP);
        ChatUsers.group(bob, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"~[LOC J:'" + pier + "']\",\"mid\":true}");
        // The push tells the app that news is waiting, so it syncs and the message reaches the
        // conversation.
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.conversation(chat).contains("Bob");
            }
        }, 15000);
        ChatUsers.tapLast(host, chat);
        MapActivity view = host.waitFor(MapActivity.class, 5000);
        assertEquals(new LatLng(54.35, 18.65), view.receivedMarkers.get(0).getPosition());
        assertEquals("Pier", view.receivedMarkers.get(0).getTitle());
        // For a received location the send button is hidden, so this map only shows the marker.
        assertFalse(view.findViewById(R.id.map_goButton).isShown());
        view.finish();

        chat.findViewById(R.id.toolbar_header_view).performClick();
        GroupChatInfoActivity info = host.waitFor(GroupChatInfoActivity.class, 5000);
        info.findViewById(R.id.contact_info_recent_location_button).performClick();
        MapActivityMultiMarkers recent = host.waitFor(MapActivityMultiMarkers.class, 5000);
        host.settle(500);
        // Order matters: index 0 is the position this device sent, index 1 the one it received.
        assertEquals(2, recent.receivedMarkers.size());
        assertEquals(new LatLng(52.2297, 21.0122), recent.receivedMarkers.get(0).getPosition());
        assertEquals(new LatLng(54.35, 18.65), recent.receivedMarkers.get(1).getPosition());
    }
}
