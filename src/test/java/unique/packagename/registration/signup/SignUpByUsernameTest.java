/*
 * Tests sign-up by user name and e-mail, activation by mailed link, and log-in, all against the
 * stub server reached through AppHost. The real screens are opened from Main or launched directly.
 * Results are read from toasts via tap, from the server's outbox via mailedLink, and from the
 * device's account and settings stores. openLink resolves a link the way the system would and
 * insists that exactly one activity, SingleActivityLogin, handles it. The third test creates and
 * activates its server account with direct HTTP posts before opening the login screen, so it does
 * not go through the sign-up screens.
 */
package unique.packagename.registration.signup;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.WelcomeActivity;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up by user name and e-mail from the welcome screen, the mailed activation link, and the log
 * in on the screen sign-up leads to: all against the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpByUsernameTest {

    @Test
    public void signUpThenLogInWithAWrongPasswordAndWithTheSameByEmail() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        // The welcome screen's e-mail entry opens SignUpActivity in its user name form.
        host.waitFor(WelcomeActivity.class, 5000).findViewById(R.id.email).performClick();
        SignUpActivity signUp = host.waitFor(SignUpActivity.class, 5000);
        type(signUp, R.id.username, "alice1");
        type(signUp, R.id.email, "alice@example.com");
        type(signUp, R.id.password, "secret12");
        type(signUp, R.id.confirm_password, "secret12");
        // A successful sign-up shows only as this toast; the same activity then turns into the
        // log-in form.
        assertEquals(signUp.getString(R.string.registration_activation_link_sent), tap(host, signUp, R.id.button_continue));

        // the log-in screen comes prefilled; the account is not active yet
        assertEquals("alice1", ((EditText) signUp.findViewById(R.id.username)).getText().toString());
        // Logging in before activation is refused with its own message.
        assertEquals(signUp.getString(R.string.registration_not_activated), tap(host, signUp, R.id.button_continue));

        // the mailed link, opened as a mail app opens it, starts the login screen, which activates the account
        ShadowToast.reset();
        // Opening the link both activates the account and shows the toast on the screen it starts.
        Activity link = openLink(host, mailedLink("alice@example.com"));
        assertEquals(signUp.getString(R.string.registration_activated_with_link), host.toast());
        // Backing out of the link's screen returns to signUp, where the rest of the test types.
        link.onBackPressed();
        host.settle(500);

        type(signUp, R.id.password, "secret13");
        assertEquals(signUp.getString(R.string.registration_wrong_user_pass), tap(host, signUp, R.id.button_continue));
        // A refused password must leave no account on the device.
        assertNull(Authenticator.getAccount(host.app));

        // The e-mail address works as the login, and the account is still named by the user name.
        type(signUp, R.id.username, "alice@example.com");
        type(signUp, R.id.password, "secret12");
        signUp.findViewById(R.id.button_continue).performClick();
        SynchronizationOptionsActivity sync = host.waitFor(SynchronizationOptionsActivity.class, 10000);
        Account account = Authenticator.getAccount(host.app);
        assertEquals("alice1", account.name);
        assertEquals("alice1", VippieApplication.getSettings().getUserName());
        assertEquals("secret12", VippieApplication.getSettings().getPassword());

        sync.findViewById(R.id.button_ok).performClick();
        host.waitFor(TabsFragmentActivity.class, 10000);
        // Accepting the sync options turns on automatic contacts sync for the new account.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }

    @Test
    public void signUpRefusesBadFieldsAndATakenNameAndTheLinkScreenLogsInByUsername() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        host.waitFor(WelcomeActivity.class, 5000).findViewById(R.id.email).performClick();
        SignUpActivity signUp = host.waitFor(SignUpActivity.class, 5000);
        // With every field empty, a too-short user name is the first complaint.
        assertEquals(signUp.getString(R.string.set_username_msg_username_is_to_short), tap(host, signUp, R.id.button_continue));
        type(signUp, R.id.username, "bob123");
        type(signUp, R.id.password, "secret12");
        type(signUp, R.id.confirm_password, "secret12");
        type(signUp, R.id.email, "bob.example.com");
        // An address without "@" is refused before anything reaches the server.
        assertEquals(signUp.getString(R.string.registration_invalid_email), tap(host, signUp, R.id.button_continue));
        type(signUp, R.id.email, "bob@example.com");
        assertEquals(signUp.getString(R.string.registration_activation_link_sent), tap(host, signUp, R.id.button_continue));

        // Going back returns from log-in to the sign-up form; the next steps change only the
        // e-mail, relying on the other fields being kept.
        signUp.onBackPressed();
        host.settle(500);
        type(signUp, R.id.email, "bob2@example.com");
        // A taken user name with a new address is refused for the name; the next pair swaps it
        // round to hit the address check.
        assertEquals(signUp.getString(R.string.set_username_already_in_use_please_choose_another), tap(host, signUp, R.id.button_continue));
        type(signUp, R.id.username, "bob456");
        type(signUp, R.id.email, "bob@example.com");
        assertEquals(signUp.getString(R.string.profile_error_email_used), tap(host, signUp, R.id.button_continue));

        // a link with a wrong code activates nothing
        String mailed = mailedLink("bob@example.com");
        // Reset so the toast read below comes from opening the spoilt link.
        ShadowToast.reset();
        // Putting "x" in front of the code value spoils it; the screen then shows the generic
        // server error and nothing is activated.
        Activity wrong = openLink(host, mailed.replace("code=", "code=x"));
        assertEquals(signUp.getString(R.string.regstate_server_error), host.toast());
        wrong.onBackPressed();
        host.settle(500);

        // the login screen the mailed link opens takes a user name as well as an e-mail address
        ShadowToast.reset();
        // The unspoilt link still activates after the failed attempt.
        Activity link = openLink(host, mailed);
        assertEquals(signUp.getString(R.string.registration_activated_with_link), host.toast());
        type(link, R.id.registration_user_login, "bob123");
        type(link, R.id.registration_vippie_pass_value, "secret12");
        link.findViewById(R.id.registration_vippie_pass_button).performClick();
        host.waitFor(SynchronizationOptionsActivity.class, 10000);
        assertEquals("bob123", Authenticator.getAccount(host.app).name);
    }

    @Test
    public void theLoginScreenOffersSignUpForANewNumberAndLogsInWithAProvisioningCode() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        // an account the operator hands a provisioning code for: signed up and activated on the server
        String url = VippieApplication.getWAServersProvider().createUri("/register.ashx");
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (String[] field : new String[][]{{"os", "and"}, {"un", "gus123"}, {"up", "secret12"}, {"em", "gus@example.com"}, {"code", "-3"}}) {
            form.add(new BasicNameValuePair(field[0], field[1]));
        }
        new FastPostHttp().request(form, url);
        form.clear();
        // The activation code is whatever follows the last "=" of the mailed link; posting it to
        // the activation endpoint activates the account.
        form.add(new BasicNameValuePair("ac", mailedLink("gus@example.com").replaceAll(".*=", "")));
        new FastPostHttp().request(form, url.replace("/register.ashx", "/aa.ashx"));

        SingleActivityLogin login = (SingleActivityLogin) host.launch(new Intent(host.app, SingleActivityLogin.class));
        // the login screen takes a number as well: one with no account is offered sign-up
        type(login, R.id.registration_user_login, "600 100 200");
        login.findViewById(R.id.registration_vippie_pass_button).performClick();
        // Polls for the AlertDialog because the check is a server round trip.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        }, 10000);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer shows the typed "600 100 200" as "+93600100200".
        assertEquals(login.getString(R.string.registration_not_registered_number, "+93600100200"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.dismiss();

        // Switches the screen to provisioning-code entry; the pause lets the code field appear.
        login.findViewById(R.id.button_provisioning).performClick();
        host.settle(300);
        final EditText code = (EditText) login.findViewById(R.id.provisioning);
        code.setText("000000");
        login.findViewById(R.id.registration_vippie_pass_button).performClick();
        // A wrong code shows as an error on the field rather than a toast, so the poll watches
        // getError.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return code.getError() != null;
            }
        }, 10000);
        assertEquals(login.getString(R.string.registration_provisioning_error), code.getError().toString());

        // The stub server issues a valid code for the account created above; logging in with it
        // stores that account's password.
        code.setText(AppHost.server().provision("gus123"));
        login.findViewById(R.id.registration_vippie_pass_button).performClick();
        host.waitFor(SynchronizationOptionsActivity.class, 10000);
        assertEquals("gus123", Authenticator.getAccount(host.app).name);
        assertEquals("secret12", VippieApplication.getSettings().getPassword());
    }

    /** The link of the activation mail the server sent to the address. */
    static String mailedLink(String email) {
        // Takes the first mail sent to the address and keeps what follows its last space, so the
        // link must be the mail's last word.
        return AppHost.server().outbox(email).get(0).replaceAll(".* ", "");
    }

    /** Opens the link as a mail app does: a VIEW intent that the system resolves through the manifests. */
    static Activity openLink(AppHost host, String link) {
        // BROWSABLE is added as a link from a mail app carries it, so only a manifest filter
        // declaring that category can match; asserting exactly one match means no filter, or a
        // second one, fails here instead of launching something else.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(1, host.app.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY).size());
        Activity opened = host.launch(view);
        assertTrue(opened instanceof SingleActivityLogin);
        return opened;
    }

    /**
     * The id must name an EditText on that activity; the old text is replaced, not added to.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view and returns the toast the app then shows. */
    static String tap(AppHost host, Activity activity, int id) {
        // Resetting first means the toast returned is one that follows this tap.
        ShadowToast.reset();
        View view = activity.findViewById(id);
        view.performClick();
        return host.toast();
    }
}
