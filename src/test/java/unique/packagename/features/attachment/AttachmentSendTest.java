/*
 * Sends photos and a video to a group through the camera, gallery and review screens, and checks
 * what reaches the server. photo builds JPEG-headed bytes of a chosen length. shoot acts as the
 * camera app: it writes those bytes to the URI the app asked for and answers the capture intent.
 * The test seeds DeviceMedia with one photo whose file exists and one whose file is deleted. It
 * then reviews a camera photo together with the gallery one, and records a video whose metadata is
 * primed in Robolectric's retriever. Finally it matches bob's history and downloads the big photo
 * back, byte for byte.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.features.gallery.DeviceMedia;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachmentSendTest {

    /** A JPEG photo of about the given size, as a camera writes it. */
    public static byte[] photo(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 64x48 JPEG comes first, so the bytes decode as an image. The loop then appends
        // size bytes, the low 8 bits of i, so the result is the JPEG's length plus size.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        for (int i = 0; i < size; i++) {
            out.write(i);
        }
        return out.toByteArray();
    }

    /** The camera app: writes what it took where it was asked to, then answers. */
    public static Uri shoot(AppHost host, byte[] data) throws Exception {
        // The capture intent is the last one the app sent outside; its EXTRA_OUTPUT names where
        // the camera must write.
        Intent capture = host.outside().get(host.outside().size() - 1);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream o = host.app.getContentResolver().openOutputStream(out);
        o.write(data);
        o.close();
        // The answer carries no data intent, so the app must find the photo at the URI it gave.
        host.answer(capture, Activity.RESULT_OK, null);
        return out;
    }

    /**
     * A photo from the camera, reviewed together with one from the device's gallery (captioned),
     * and a video, go to the group; each reaches the server whole, the big photo in chunks. A photo
     * whose file is gone is not offered.
     */
    @Test
    public void photosReviewedTogetherAndAVideoAreUploadedAndSentToTheGroup() throws Exception {
        AppHost host = new AppHost();
        DeviceContacts.register();
        DeviceMedia.register();
        String ann = Users.signUp("48600333444");
        final String bob = Users.signUp("48600111222");
        File beach = new File(host.app.getExternalFilesDir(null), "DCIM/beach.jpg");
        beach.getParentFile().mkdirs();
        FileOutputStream device = new FileOutputStream(beach);
        device.write(photo(1000));
        device.close();
        DeviceMedia.add(beach, "Camera");
        File gone = new File(host.app.getExternalFilesDir(null), "DCIM/gone.jpg");
        device = new FileOutputStream(gone);
        device.write(photo(10));
        device.close();
        DeviceMedia.add(gone, "Old");
        // The Old album keeps a row whose file no longer exists, so the store lists a photo that
        // cannot be opened.
        gone.delete();
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}");
        ChatUsers.signInAndStart(host, ann, false);
        GroupChatActivity chat = ChatUsers.openGroup(host);

        ChatUsers.attach(host, chat, R.string.image_attachment);
        // 700 × 1024 = 716800 bytes after the JPEG header; this is the photo that is later
        // downloaded and compared whole.
        byte[] big = photo(700 * 1024);
        shoot(host, big);
        MultiAttachmentsActivity review = host.waitFor(MultiAttachmentsActivity.class, 5000);
        RecyclerView thumbnails = review.findViewById(R.id.recycler_view);
        // the gallery's photo joins it; one whose file is gone is not offered
        for (String album : new String[]{"Camera", "Old"}) {
            // Taps the last thumbnail, then picks the gallery entry in the dialog it opens.
            thumbnails.getChildAt(thumbnails.getChildCount() - 1).performClick();
            host.settle(200);
            Screens.tap(Screens.dialog(), review.getString(R.string.gallery_attachment));
            MediaPickerActivity gallery = host.waitFor(MediaPickerActivity.class, 5000);
            Screens.tap(gallery.getWindow().getDecorView(), album);
            host.settle(300);
            ((RecyclerView) gallery.getSupportFragmentManager().findFragmentByTag("fr").getView().findViewById(R.id.gallery_recycler))
                    .getChildAt(0).performClick();
            host.waitFor(MultiAttachmentsActivity.class, 5000);
            // After Camera the count is 3; it must still be 3 after Old, which shows the photo
            // whose file is gone was not added.
            assertTrue(thumbnails.getAdapter().getItemCount() == 3);
        }
        ((EditText) review.findViewById(R.id.caption)).setText("Sunset");
        review.findViewById(R.id.send).performClick();
        host.settle(300);

        ChatUsers.attach(host, chat, R.string.video_attachment);
        // The video's output URI is read from the capture intent before shooting, so the metadata
        // can be keyed by its file path.
        Uri video = host.outside().get(host.outside().size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // what the device's media framework reads from the recorded clip
        DataSource clip = DataSource.toDataSource(DeviceMedia.path(video));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        // The frame sits at 2000000 µs, which is 2 s, the middle of the 4000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(clip, 2000000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // The recorded file holds 300 KB of filler; the retriever answers for it with the metadata
        // primed above.
        shoot(host, photo(300 * 1024));
        host.waitFor(MultiAttachmentsActivity.class, 5000).findViewById(R.id.send).performClick();

        host.await(new AppHost.Condition() {
            public boolean holds() {
                // Waits for type 1, which the check below pairs with .mp4; the video is the last
                // thing sent.
                return ChatUsers.history(bob).contains("type:'1'");
            }
        }, 20000);
        String history = ChatUsers.history(bob);
        assertTrue(history, history.contains("type:'0' ext:'.jpg' or:'0' caption:'Sunset'"));
        // The video entry carries its duration, the primed 4000, as escaped JSON after the header.
        assertTrue(history, history.contains("type:'1' ext:'.mp4' or:'0']{\\\"duration\\\":4000}"));
        // find returns the earliest type 0 entry; it must be the camera photo, whose bytes are
        // then compared whole.
        Matcher first = Pattern.compile("RID:'(\\d+)' type:'0' ext:'.jpg' or:'0']").matcher(history);
        assertTrue(history, first.find());
        assertArrayEquals(big, ChatUsers.download(bob, "/attachment/" + first.group(1)));
    }
}
