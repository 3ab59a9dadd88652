/*
 * Opens app links as a browser would, for a signed-up user whose first contacts and events syncs
 * are marked done, and checks which screens each link starts and with what data. The open helper
 * notes how many screens the host has seen, launches the link and settles 4000 ms. It returns the
 * simple class names of the screens started since, such as "Main TabsFragmentActivity". closeAll
 * runs before each link, so every link starts with no screen open.
 */
package unique.packagename.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.EventsContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** vippie:// links, opened by another app while the user is signed in and synced. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksHandlerTest {

    /**
     * Each test sets these by calling signedIn first, and the other helpers read them.
     */
    private AppHost mHost;
    private Account mAccount;

    private void signedIn(String user) {
        mHost = new AppHost();
        mAccount = mHost.signedUp(user);
        // as the first contacts and events syncs leave the account
        AccountManager.get(mHost.app).setUserData(mAccount, "com.ccphone.pbx.CONTACTS_FINISHED_SYNC", "true");
        // Account user data holds strings, so the flags are the text "true".
        AccountManager.get(mHost.app).setUserData(mAccount, "com.ccphone.pbx.EVENTS_SYNC_FINISHED", "true");
    }

    /** The user leaves the app. */
    private void closeAll() {
        // Finishing one screen can bring another to the front, so the loop finishes whatever is
        // current until nothing is, settling 100 ms each time.
        while (mHost.current() != null) {
            mHost.current().finish();
            mHost.settle(100);
        }
    }

    /** Opens the link as a browser would and returns the screens it led to, by class name. */
    private String open(String link) {
        // The count taken before launch marks where this link's screens begin in the host's list.
        int before = mHost.screens().size();
        mHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://" + link)).addCategory(Intent.CATEGORY_BROWSABLE));
        mHost.settle(4000);
        StringBuilder names = new StringBuilder();
        for (String screen : mHost.screens().subList(before, mHost.screens().size())) {
            // Each entry starts with the full class name followed by a space. The package is cut
            // at the last dot, so "a.b.Main ..." gives "Main".
            String cls = screen.substring(0, screen.indexOf(' '));
            names.append(names.length() > 0 ? " " : "").append(cls.substring(cls.lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    @Test
    public void pageLinksOpenTheTabsOnTheirPageAfterTheFirstRunSetUp() {
        signedIn("linda");
        String[] links = {"contacts", "text_history", "calls_history", "voicemail"};
        for (int i = 0; i < links.length; i++) {
            closeAll();
            assertEquals(links[i], "Main TabsFragmentActivity", open(links[i]));
            Activity tabs = mHost.current();
            // Pages run 0 to 2. The voicemail link (i = 3) lands on page 2, the calls log, hence
            // min(i, 2), and only that link selects the voicemail filter.
            assertEquals(links[i], Math.min(i, 2), ((ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
            assertEquals(links[i], i == 3, tabs.findViewById(R.id.call_log_filter_voicemail).isSelected());
        }
        // Once the page links have run, the account's firstRun value reads "false".
        assertEquals("false", AccountManager.get(mHost.app).getUserData(mAccount, "firstRun"));
    }

    @Test
    public void screenLinksOpenTheirScreenOverTheTabs() {
        signedIn("lena");
        // Each pair is a link path and the simple name of the screen expected on top of Main and
        // the tabs screen.
        String[][] links = {{"settings", "SettingsActivity"}, {"groupchat", "GroupChatCreateActivity"},
                {"account", "AccountFragmentActivity"}, {"profile", "MyProfileActivity"},
                {"invite_friends", "TellFriendActivity"}, {"buy_number", "DidActivity"},
                {"number_details", "UserDidNumberActivity"}, {"profile_details", "DetailsActivity"}};
        for (String[] link : links) {
            closeAll();
            assertEquals(link[0], "Main TabsFragmentActivity " + link[1], open(link[0]));
        }
    }

    @Test
    public void callLinksCallTheNumberFreeOrWithVideoAndTypeAPaidOneInTheDialer() {
        signedIn("luke");
        unique.packagename.calling.Calls.cameras();
        // Opening a page first starts the app, so the SIP registration awaited below can happen
        // before any call link.
        open("calls_history");
        mHost.await(new AppHost.Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().isRegistered();
            }
        }, 10000);
        // Each row holds the link, the user expected in the call URI, the pay value expected in
        // the log (0 free, 1 paid) and the video flag. A call link with no type counts as free.
        Object[][] links = {{"call?number=luke&type=free", "luke", 0, false}, {"call?number=4930123456&type=paid", "4930123456", 1, false},
                {"video?number=luke", "luke", 0, true}, {"call?number=luke", "luke", 0, false}};
        StringBuilder calls = new StringBuilder();
        for (Object[] link : links) {
            // the call before, which the far end may have answered, is left first
            closeAll();
            String screens = open((String) link[0]);
            // link[2] is a boxed Integer, so equals(1) holds only for the paid row.
            if (link[2].equals(1)) {
                // a paid call waits in the dialer, the number typed in, until the user calls
                assertEquals("Main DialerFragmentActivity", screens);
                View pad = mHost.current().findViewById(R.id.dialer_dialpad);
                assertTrue(AppHost.texts(pad).toString(), AppHost.texts(pad).contains(link[1]));
                // Pressing call in the dialer starts the call screen, which then is the last
                // started activity read below.
                pad.findViewById(R.id.dialpad_btn_dialer_call).performClick();
                mHost.settle(1000);
            } else {
                assertEquals("Main CallActivity", screens);
            }
            // For both paths the last started activity carries the SIP URI and the video flag in
            // its intent.
            Activity call = mHost.started().get(mHost.started().size() - 1);
            SipUri uri = call.getIntent().getParcelableExtra(CallActivity.EXTRA_CALL_URI);
            assertEquals(link[1], uri.getUser());
            assertEquals(link[3], call.getIntent().getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));
            // The expected text uses the same "number pay=n" line form that is read back from the
            // provider.
            calls.append(link[1]).append(" pay=").append(link[2]).append('\n');
        }
        closeAll();
        // the calls log then holds each call, the paid one as paid
        Cursor log = mHost.app.getContentResolver().query(EventsContract.Call.CONTENT_URI, new String[]{"number", "pay"}, null, null, "_id");
        StringBuilder logged = new StringBuilder();
        // Rows come sorted by _id, so they line up with the order in which the calls were placed.
        while (log.moveToNext()) {
            logged.append(log.getString(0)).append(" pay=").append(log.getInt(1)).append('\n');
        }
        log.close();
        assertEquals(calls.toString(), logged.toString());
    }

    @Test
    public void messageLinkOpensTheChatWithTheTextTyped() {
        signedIn("lisa");
        // "AMP" in the link stands for an ampersand, because a raw & would split the query, and
        // the chat must show "see you&bye". The leading + is gone from the URI user. With
        // type=free the number is not marked external.
        assertEquals("Main TabsFragmentActivity MessagesFragmentActivity", open("message?number=+4930123&text=see youAMPbye&type=free"));
        List<String> texts = AppHost.texts(mHost.current().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("see you&bye"));
        SipUri to = mHost.current().getIntent().getParcelableExtra("EXTRA_URI");
        assertEquals("4930123", to.getUser());
        assertFalse(to.isExternal());

        // a link without its type opens the chat too, as an outside number
        closeAll();
        assertEquals("Main TabsFragmentActivity MessagesFragmentActivity", open("message?number=+4930123&text=see you"));
        assertTrue(AppHost.texts(mHost.current().getWindow().getDecorView()).contains("see you"));
        assertTrue(((SipUri) mHost.current().getIntent().getParcelableExtra("EXTRA_URI")).isExternal());
    }

    @Test
    public void addContactLinkAsksTheContactsAppForANewContact() {
        signedIn("leo");
        // Among the app's screens only Main starts; the insert request goes to the contacts app
        // and is read from the host's list of outside intents.
        assertEquals("Main", open("add_contact"));
        Intent asked = mHost.outside().get(mHost.outside().size() - 1);
        assertEquals(Intent.ACTION_INSERT, asked.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, asked.getData());
    }
}
