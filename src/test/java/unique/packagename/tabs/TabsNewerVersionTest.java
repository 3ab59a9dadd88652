/*
 * Checks the optional update path. Before launch, a check-in is posted to the hello endpoint with
 * the same HTTP helper the app uses, giving os "and" and version "99.0", so the server knows of a
 * newer version. On launch the tabs screen must show the optional dialog. Its positive button must
 * start a view intent for this app's store page and close the dialog.
 */
package unique.packagename.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.http.FastPostHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TabsNewerVersionTest {

    @Test
    public void belowTheCurrentVersionAnOptionalDialogOffersThisAppsStorePage() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.signedUp("fay");
        // a device with a newer version has checked in
        new FastPostHttp().request(Arrays.<NameValuePair>asList(new BasicNameValuePair("os", "and"), new BasicNameValuePair("dv", "99.0")),
                VippieApplication.getWAServersProvider().createUri("/hello.ashx"));
        // The launch comes after the post, so the version check the app makes at start-up sees the
        // newer version. No minimum is set, which is why the optional title is expected rather
        // than the obligatory one.
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        final TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 10000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null;
            }
        }, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.hello_title_optional), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the started intent can be read.
        shadowMainLooper().idle();
        // peek reads the next started intent without taking it from the queue.
        Intent store = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The URI uses the market scheme with the app's own package name, so it points at this
        // app's store entry.
        assertEquals(Uri.parse("market://details?id=" + host.app.getPackageName()), store.getData());
        // Unlike the obligatory dialog, this one closes once update is chosen.
        assertFalse(dialog.isShowing());
    }
}
