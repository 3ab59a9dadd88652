package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.Screens;
import unique.packagename.menu.IMenuFragment;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * A signed-in user of the settings tests, whose first syncs ran at an earlier start, and what that
 * user taps: the drawer's Settings, a header or a preference by its title, a choice in a dialog.
 */
final class SettingsUser {

    private SettingsUser() {
    }

    /** Signs the user up on the server, starts the app from its launcher and opens Settings. */
    static SettingsActivity openSettings(AppHost host, String user) {
        Account account = host.signedUp(user);
        AccountManager.get(host.app).setUserData(account, "com.ccphone.pbx.CONTACTS_FINISHED_SYNC", "true");
        AccountManager.get(host.app).setUserData(account, "com.ccphone.pbx.EVENTS_SYNC_FINISHED", "true");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        return openSettings(host);
    }

    /** Opens Settings from the drawer of the tabs screen. */
    static SettingsActivity openSettings(AppHost host) {
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 15000);
        ListView menu = (ListView) tabs.findViewById(R.id.more_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((IMenuFragment) menu.getItemAtPosition(i)).getTitle(tabs.getResources()).equals(tabs.getString(R.string.more_settings))) {
                menu.performItemClick(null, i, i);
            }
        }
        return host.waitFor(SettingsActivity.class, 5000);
    }

    /** Taps the row showing the title (a header or a preference) and returns the screen on top. */
    static Activity tap(AppHost host, String title) {
        Screens.tap(host.current().getWindow().getDecorView(), title);
        return host.settle(1000);
    }

    /** Taps a choice of the dialog on top (a list preference's entries). */
    static void choose(AppHost host, String entry) {
        Screens.tap(Screens.dialog(), entry);
        host.settle(300);
    }

    /** Types into the dialog on top (an edit-text preference's) and confirms it. */
    static void type(AppHost host, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    /** What the server answers to the user's own GET (Basic login:password), or null when it refuses. */
    static byte[] get(String user, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().getBaseUrl() + path).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw-" + user).getBytes("UTF-8")));
            if (c.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
