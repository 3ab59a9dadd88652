/*
 * Signs a user up by phone number through the real sign-up screens, reading the SMS code from the
 * server's outbox, then opens My profile from the first drawer item. The email, ID and password
 * dialogs are filled in; the password dialog is used a second time to check that a change is
 * refused when the old password is wrong. A JPEG is returned to the photo chooser's request and
 * cropped, and leaving the screen uploads the profile, so that clearing the local profile and
 * reopening shows the server's values. Last, with the web server URL pointed at an unreachable
 * port, the avatar must stay on the phone. The static helpers tap a view by its text, type into a
 * field and poll for a view's text.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile, opened from the drawer of a user who signed up by phone number (no e-mail, user name
 * or sign-in password yet): what its dialogs and the photo change set reaches the server and is
 * read back from there.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    public void theDialogsAndThePhotoReachTheServerAndComeBack() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        // Both the outbox key below and the number shown later carry 93 before the typed digits.
        final SignUpActivity signUp = (SignUpActivity) host.launch(SignUpActivity.newInstanceSignUpByPhoneNumber(host.app));
        type(signUp, R.id.phone_number, "700 555 111");
        signUp.findViewById(R.id.button_continue).performClick();
        // The code field exists only once the number has been accepted, so its presence marks that
        // step done.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return signUp.findViewById(R.id.code) != null;
            }
        }, 10000);
        // \D strips every non-digit from the first outbox message, e.g. "Code: 12-34" becomes
        // "1234"; any other digits in the message would be kept as well.
        type(signUp, R.id.code, AppHost.server().outbox("93700555111").get(0).replaceAll("\\D", ""));
        host.waitFor(SynchronizationOptionsActivity.class, 10000).findViewById(R.id.button_ok).performClick();
        // The menu is kept so the profile can be reopened twice more from it.
        ListView menu = (ListView) host.waitFor(TabsFragmentActivity.class, 10000).findViewById(R.id.more_menu_list);
        menu.performItemClick(null, 0, 0);
        MyProfileActivity profile = host.waitFor(MyProfileActivity.class, 5000);
        awaitText(host, profile, R.id.profile_your_number_val, "+93700555111");

        profile.findViewById(R.id.profile_email_val).performClick();
        // getLatestDialog returns the dialog that the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value_et)).setText("fay@example.com");
        dialog.findViewById(R.id.custom_dialog_ok).performClick();

        profile.findViewById(R.id.profile_vippie_id_val).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value_et)).setText("fay123");
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
        // Only the ID is awaited here; the email is checked after the profile is read back from
        // the server.
        awaitText(host, profile, R.id.profile_vippie_id_val, "fay123");

        profile.findViewById(R.id.profile_password_val).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret12");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("secret12");
        // Clearing old toasts makes the assertion below see the toast of this tap only.
        ShadowToast.reset();
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
        assertEquals(profile.getString(R.string.password_set_success), host.toast());
        // now set, the password is changed only with the old one
        profile.findViewById(R.id.profile_password_val).performClick();
        // Once a password is set the dialog asks for the old one; secret99 differs from the
        // secret12 set above, so the change is refused.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("secret99");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret34");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("secret34");
        ShadowToast.reset();
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
        assertEquals(profile.getString(R.string.password_wrong_old_pass), host.toast());

        // a photo picked on the phone, cropped
        profile.findViewById(R.id.avatar_image).performClick();
        host.settle(300);
        // The chooser is found by its "photoChange" tag after settle has given the fragment time
        // to attach.
        DialogFragment chooser = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("photoChange");
        ((ListView) chooser.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // The pick request is captured so that its result can be answered below.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File photo = new File(host.app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A blank 600 by 400 bitmap, written as JPEG at quality 90, gives a real image file to
        // crop.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Answering with the file's Uri plays the part of the picker's reply.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // settle returns the activity now in front, the crop screen.
        Activity crop = host.settle(500);
        tapText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // A nonzero avatar timestamp marks the cropped photo as stored.
                return UserProfileProvider.getMyProfile().getAvatarTimestamp() != 0;
            }
        }, 10000);

        // leaving the screen uploads the profile; read afresh from the server it comes back
        profile.onBackPressed();
        host.settle(1000);
        // With the local profile cleared, the reopened screen can only show what it reads from the
        // server.
        UserProfileProvider.clearAllData();
        menu.performItemClick(null, 0, 0);
        MyProfileActivity again = host.waitFor(MyProfileActivity.class, 5000);
        awaitText(host, again, R.id.profile_email_val, "fay@example.com");
        awaitText(host, again, R.id.profile_vippie_id_val, "fay123");
        // A password that is set shows as six asterisks, not its text.
        awaitText(host, again, R.id.profile_password_val, "******");

        // the user's own numbers and names
        again.findViewById(R.id.dids_details_section).performClick();
        UserDidNumberActivity numbers = host.waitFor(UserDidNumberActivity.class, 5000);
        // The expected order is the phone number, the chosen ID, the settings' user name and the
        // account-phone label, as AppHost.texts reads them from the window.
        assertEquals(Arrays.asList("+93700555111", "fay123", VippieApplication.getSettings().getUserName(), numbers.getString(R.string.account_phone)),
                AppHost.texts(numbers.getWindow().getDecorView()));

        // read afresh with the server out of reach: the photo it fails to refresh stays on the phone
        numbers.onBackPressed();
        again.onBackPressed();
        host.settle(500);
        // Nothing is expected to listen on port 1 of the loopback address, so every request to the
        // web server fails.
        VippieApplication.getSettings().getEditor().setSetting("web_server_url", "http://127.0.0.1:1");
        VippieApplication.getSettings().getEditor().commit();
        // The servers provider is reset after the commit, so the reset sees the new URL.
        VippieApplication.getWAServersProvider().reset();
        UserProfileProvider.clearAllData();
        menu.performItemClick(null, 0, 0);
        host.waitFor(MyProfileActivity.class, 5000);
        host.settle(1000);
        // The avatar URI stays set even though its refresh from the server fails.
        assertNotNull(AvatarManager.getInstance().getMyAvatarUri());
    }

    /** Taps the view that shows the text. */
    static void tapText(View view, String text) {
        // The walk is depth first and clicks every TextView whose whole text matches, not just the
        // first one.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The view is looked up again on every poll and its text must equal the given text exactly;
     * the wait is bounded at ten seconds.
     */
    static void awaitText(AppHost host, final Activity activity, final int id, final String text) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        }, 10000);
    }
}
