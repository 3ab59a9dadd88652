/*
 * Checks how attachments sent by a group member are fetched and shown on the receiving device. Bob
 * uploads a photo, a voice note and a PDF through ChatUsers.upload, and posts messages naming
 * their RIDs, plus a link. After a push the test waits for the photo's thumbnail file and confirms
 * the original is not yet on disk. It then opens the chat info's media screen, checks the grid and
 * the listed texts, opens the photo so the viewer downloads the original, and plays the voice note
 * with a primed MediaPlayer.
 */
package unique.packagename.features.attachment;

import android.database.Cursor;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachmentViewTest {

    /**
     * What a member sends comes down from the server: a photo's thumbnail at once and its original
     * when the full-screen viewer shows it; the chat's media, documents and links are listed in its
     * gallery, where a voice note plays.
     */
    @Test
    public void receivedAttachmentsDownloadShowFullScreenAndPlayFromTheChatsGallery() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        final String ann = Users.signUp("48600333444");
        final String bob = Users.signUp("48600111222");
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}");
        ChatUsers.signInAndStart(host, ann, false);
        final GroupChatActivity chat = ChatUsers.openGroup(host);

        byte[] photo = AttachmentSendTest.photo(700 * 1024);
        // Each upload is made for both members, joined by a semicolon.
        String members = bob + ";" + ann;
        // upload takes a thumbnail and then the original: here a small JPEG and the 700 KB photo.
        send(bob, "~[ATT RID:'" + ChatUsers.upload(bob, members, AttachmentSendTest.photo(10), photo)
                + "' type:'0' ext:'.jpg' or:'0' caption:'Lake']");
        // The voice note and the PDF go up with an empty thumbnail.
        send(bob, "~[ATT RID:'" + ChatUsers.upload(bob, members, new byte[0], new byte[16000]) + "' type:'2' ext:'.wav' or:'0']");
        send(bob, "~[ATT RID:'" + ChatUsers.upload(bob, members, new byte[0], "%PDF plan".getBytes("UTF-8"))
                + "' type:'6' ext:'pdf' or:'0' caption:'plan.pdf']");
        // A plain text that holds a server URL, expected among the gallery's links.
        send(bob, "look " + AppHost.server().getBaseUrl() + "/page");
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ChatUsers.conversation(chat).contains("/page");
            }
        }, 15000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The thumbnail must arrive even though the photo has not been opened.
                return new File(received().getThumpPath()).exists();
            }
        }, 15000);
        // The original must still be missing, since only the viewer asks for it.
        assertTrue(!new File(received().getOrigPath()).exists());

        chat.findViewById(R.id.toolbar_header_view).performClick();
        GroupChatInfoActivity info = host.waitFor(GroupChatInfoActivity.class, 5000);
        Screens.tap(info.getWindow().getDecorView(), info.getString(R.string.media_links_docs));
        GalleryActivity gallery = host.waitFor(GalleryActivity.class, 5000);
        String shown = ChatUsers.texts(gallery);
        assertTrue(shown, shown.contains("plan.pdf") && shown.contains(AppHost.server().getBaseUrl() + "/page"));
        GridView media = gallery.findViewById(R.id.gridview);
        // The grid holds two items, the photo at 0 and the voice note at 1; the PDF and the link
        // are checked above as texts.
        assertEquals(2, media.getCount());

        media.performItemClick(media.getChildAt(0), 0, media.getItemIdAtPosition(0));
        host.waitFor(AttachmentViewerActivity.class, 5000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return new File(received().getOrigPath()).exists();
            }
        }, 15000);
        // The original written to disk must equal the bytes bob uploaded.
        assertArrayEquals(photo, read(new File(received().getOrigPath())));
        host.current().finish();

        // the device's player reads the note as two seconds of sound
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Every source is reported as 2000 ms long, with no preparation delay.
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        media.performItemClick(media.getChildAt(1), 1, media.getItemIdAtPosition(1));
        GalleryAudioPlayerActivity player = host.waitFor(GalleryAudioPlayerActivity.class, 5000);
        player.findViewById(R.id.button_play).performClick();
        host.settle(1200);
        assertTrue(player.findViewById(R.id.button_pause).isShown());
        // After 1200 ms of play the position reads 0:01.
        assertTrue(ChatUsers.texts(player), ChatUsers.texts(player).contains("0:01"));
    }

    private static void send(String login, String body) {
        // Posts as Bob to group id 1, wrapping the body in the sendMessage JSON.
        ChatUsers.group(login, "sendMessage", "{\"id\":1,\"dn\":\"Bob\",\"mb\":\"" + body + "\",\"mid\":true}");
    }

    private static ImageAttachmentEventData received() {
        // Queries the provider on every call, so the paths reflect the row as currently stored;
        // the first row with subtype 2 is read as an image attachment.
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.GroupChat.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, "subtype=2", null, null);
        c.moveToFirst();
        ImageAttachmentEventData data = new ImageAttachmentEventData(c);
        c.close();
        return data;
    }

    private static byte[] read(File file) throws IOException {
        // read may return fewer bytes than asked for, so the loop advances by what each call gave
        // until the array, sized to the file's length, is full.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        for (int at = 0; at < data.length; ) {
            at += in.read(data, at, data.length - at);
        }
        in.close();
        return data;
    }
}
