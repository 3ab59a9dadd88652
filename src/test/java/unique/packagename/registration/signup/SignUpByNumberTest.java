/*
 * Runs two phone number flows against AppHost's stub server. In the sign-up test, the number is
 * typed and the test waits for the code field. It checks that a wrong code raises a toast. It then
 * wraps the SMS the server queued for the number into a PDU with deliverPdu and broadcasts it as
 * an incoming SMS, so the app fills in the code itself. The profile test changes a signed-in
 * account's number with a hand-typed code and checks the server keeps it after local data is
 * cleared. It also checks the confirmation text for a number typed with a country code. awaitText
 * is the shared poll on a view's text.
 */
package unique.packagename.registration.signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;

/**
 * The phone number jobs: sign-up with the code the server sends by SMS caught by the code screen,
 * and the number of a signed-in account changed from My profile with the code typed.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpByNumberTest {

    @Test
    public void signUpByNumberWithTheCodeCaughtFromTheSms() throws Exception {
        final AppHost host = new AppHost();
        // the intent the welcome screen's phone entry starts
        final SignUpActivity signUp = (SignUpActivity) host.launch(SignUpActivity.newInstanceSignUpByPhoneNumber(host.app));
        ((EditText) signUp.findViewById(R.id.phone_number)).setText("700 123 456");
        // Continuing asks the server for a code; the code field shows up only after that round
        // trip, hence the poll instead of a fixed wait.
        signUp.findViewById(R.id.button_continue).performClick();
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return signUp.findViewById(R.id.code) != null;
            }
        }, 10000);
        // Cleared so host.toast() below reads the toast the wrong code causes, not an earlier one.
        ShadowToast.reset();
        ((EditText) signUp.findViewById(R.id.code)).setText("0000");
        // The toast is expected straight after typing, with no button pressed.
        assertEquals(signUp.getString(R.string.registration_wrong_authorisation_code), host.toast());
        // The typed "700 123 456" is expected to reach the server as "93700123456"; the first
        // message queued for that number is the code SMS.
        String text = AppHost.server().outbox("93700123456").get(0);
        // The raw PDU goes under the "pdus" extra of the platform's SMS-received broadcast, which
        // the app's receiver must parse to fill the code field.
        host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{deliverPdu(text)}));
        // Reaching this screen is the only sign that the broadcast code was accepted.
        host.waitFor(SynchronizationOptionsActivity.class, 10000);
        String login = Authenticator.getAccount(host.app).name;
        assertEquals(login, VippieApplication.getSettings().getUserName());
        assertEquals("93700123456", VippieApplication.getSettings().getRegistrationNumber());
    }

    @Test
    public void theProfileChangesTheNumberWithTheCodeTyped() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.signedUp("dora12");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 10000);
        ListView menu = (ListView) tabs.findViewById(R.id.more_menu_list);
        // Item 0 of the more menu is expected to open My profile.
        menu.performItemClick(null, 0, 0);
        MyProfileActivity profile = host.waitFor(MyProfileActivity.class, 5000);
        // Waiting for the e-mail value shows the profile has loaded from the server before the
        // number row is tapped.
        awaitText(host, profile, R.id.profile_email_val, "dora12@example.com");
        profile.findViewById(R.id.profile_your_number_val).performClick();
        host.settle(500);
        ((EditText) profile.findViewById(R.id.registration_phone_number_value)).setText("700 765 432");
        profile.findViewById(R.id.registration_register_button).performClick();
        host.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final List<String> sms = new ArrayList<String>();
        // Each poll copies the number's outbox into sms, so once the condition holds sms.get(0) is
        // the first code message.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                sms.addAll(AppHost.server().outbox("93700765432"));
                return !sms.isEmpty();
            }
        }, 10000);
        host.settle(500);
        ((EditText) profile.findViewById(R.id.verification_code_value)).setText(sms.get(0).replaceAll("\\D", ""));
        profile.findViewById(R.id.registration_send_code_button).performClick();
        // After the code is accepted, the profile shows the new number with a plus and no spaces.
        awaitText(host, profile, R.id.profile_your_number_val, "+93700765432");

        // the server keeps the number: with what the device knew of it cleared, the profile reads it back
        profile.finish();
        // With the profile cache and stored number cleared, the number shown next can only come
        // from the server.
        UserProfileProvider.clearAllData();
        VippieApplication.getSettings().setRegistrationNumber("");
        menu.performItemClick(null, 0, 0);
        MyProfileActivity again = host.waitFor(MyProfileActivity.class, 5000);
        awaitText(host, again, R.id.profile_your_number_val, "+93700765432");

        // a number typed with its country code and spaces is asked for by SMS as it reads
        again.findViewById(R.id.profile_your_number_val).performClick();
        host.settle(500);
        ((EditText) again.findViewById(R.id.registration_phone_number_value)).setText("+1 555 010 2000");
        again.findViewById(R.id.registration_register_button).performClick();
        host.settle(500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed "+1 555 010 2000" is expected in the question as "+1 5550102000": the plus and
        // first group stay and the rest is joined.
        assertEquals(again.getString(R.string.registration_sms_send_question, "+1 5550102000"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Polls for up to ten seconds until the view with id shows exactly text; findViewById runs on
     * every poll, so a view swapped in meanwhile is still found.
     */
    static void awaitText(AppHost host, final Activity activity, final int id, final String text) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        }, 10000);
    }

    /** An SMS as the phone receives it (GSM SMS-DELIVER, 7-bit text) from the provider's sender. */
    static byte[] deliverPdu(String text) throws Exception {
        // The header bytes are fixed and only the packed 7-bit body depends on text; the two are
        // simply concatenated.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x52, 0x21, 0x01, 0x01, 0x00, 0x00, 0x00};
        pdu.write(head, 0, head.length);
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
