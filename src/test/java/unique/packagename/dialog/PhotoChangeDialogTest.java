/*
 * Changes and then removes the profile photo through the photo dialog, with the test playing the
 * camera app. The capture intent that leaves the app is answered with a JPEG written where the
 * intent asked, and the crop screen is confirmed. The avatar is then polled as the signed-up user
 * would fetch it. A media provider registered under the MediaStore authority backs the camera
 * output with real files. Choosing Delete in the same dialog must make the avatar lookup return
 * nothing.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.features.profile.MyProfileActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoChangeDialogTest {

    @Test
    public void aPhotoTakenWithTheCameraIsCroppedAndUploadedThenDeleted() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        String anna = Users.signUp("48600111222");
        ((ListView) Users.signIn(host).findViewById(R.id.more_menu_list)).performItemClick(null, 0, 0);
        MyProfileActivity profile = host.waitFor(MyProfileActivity.class, 5000);
        // The avatar path is keyed by this local user name, while lookups are made as the
        // signed-up user.
        String me = VippieApplication.getSettings().getUserName();

        profile.findViewById(R.id.avatar_image).performClick();
        host.settle(300);
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("photoChange");
        Screens.tap(dialog.getView(), "Camera");
        host.settle(300);
        // The last intent sent outside the app is the camera request.
        Intent capture = host.outside().get(host.outside().size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to
        OutputStream out = host.app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A blank 640x480 bitmap compressed at quality 90 gives the crop screen a real JPEG to
        // load.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result has no data intent, so the photo can only be found at the output URI the
        // request named.
        host.answer(capture, Activity.RESULT_OK, null);
        // The crop screen opened by the result is the current activity. It is confirmed by tapping
        // the platform's OK text.
        Activity crop = host.current();
        Screens.tap(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        host.settle(300);
        awaitAvatar(host, anna, "/avatar/" + me, true);

        profile.findViewById(R.id.avatar_image).performClick();
        host.settle(300);
        dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("photoChange");
        Screens.tap(dialog.getView(), "Delete");
        awaitAvatar(host, anna, "/avatar/" + me, false);
    }

    /**
     * One helper waits for either state. Whether the lookup returns something is compared with the
     * wanted flag, so true waits for the avatar to appear and false for it to disappear, with a
     * 10000 limit.
     */
    private static void awaitAvatar(AppHost host, final String asUser, final String path, final boolean there) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return (Users.get(asUser, path) != null) == there;
            }
        }, 10000);
    }

    /**
     * Plays the device's media store where the camera's output goes: an app targeting an older
     * Android has its file turned into a media item (scan_file), which the camera writes.
     */
    public static class DeviceMedia extends ContentProvider {
        /**
         * File paths handed to call, kept in arrival order. A path's position plus one is the id
         * in the URI returned for it.
         */
        private final List<String> mFiles = new ArrayList<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Each call stores the path and answers with a media URI numbered by the new list
            // size, so the first file gets id 1.
            mFiles.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + mFiles.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its path, so a URI ending in 1 opens the first stored file. The
            // mode string is converted into open flags.
            return ParcelFileDescriptor.open(new File(mFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as a JPEG, whatever the URI.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
