/*
 * Checks that when the server's minimum version is above the installed one, the tabs screen shows
 * an update dialog that back cannot dismiss. Its negative button must leave the app with no screen
 * open. The minimum is set before launch, so the check made at start-up already sees it.
 */
package unique.packagename.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsMinimumVersionTest {

    @Test
    public void belowTheMinimumVersionABlockingDialogLeavesOnlyUpdateOrExit() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.signedUp("eve");
        // The value is set high enough that the installed version falls below it, so the
        // obligatory dialog title is expected.
        AppHost.server().setMinimumVersion("99");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 10000);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null;
            }
        }, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.hello_title_obligatory), shadowOf(dialog).getTitle().toString());
        // After back and 300 ms of settling the dialog must still be showing.
        dialog.onBackPressed();
        host.settle(300);
        assertTrue(dialog.isShowing());
        // The negative button is the exit choice, so no activity may be current afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(1000);
        assertNull(host.current());
    }
}
