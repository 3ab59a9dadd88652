/*
 * Three tests of a signed-in user's paid features, run against the stub server and a billing
 * service bound through the shadow application. The drawer helper signs in, starts the app from
 * its launcher action and taps one drawer item; the account screen must show a zero balance, its
 * get-more row loads the shop URL in a WebView, and its rates row lists Germany's rates once that
 * country is chosen. Tell a friend by email must start a chooser that wraps a mailto intent, and
 * check rate must show a destination and rate for a full number. awaitText polls the whole
 * window's texts.
 */
package unique.packagename.features.recharge;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.dialer.CheckrateActivity;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.VersionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screen, rates, check rate and tell a friend of a signed-in user, against the stubs/
 * server (rates from its rates.txt, balance unpaid) and the billing stand-in (nothing bought).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void theAccountScreenShowsTheUnpaidBalanceTheShopAndTheRatesOfACountry() {
        AppHost host = new AppHost();
        // the Play Store's billing service, which the screen binds
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
        // Drawer item 1 opens the account screen.
        final AccountFragmentActivity account = (AccountFragmentActivity) drawer(host, "hal123", 1);
        awaitText(host, account, "$0.00");

        account.findViewById(R.id.row_get_more).performClick();
        BonusGetActivity shop = host.waitFor(BonusGetActivity.class, 5000);
        assertEquals(VersionManager.ONLINE_SHOP_URL, shadowOf((WebView) shop.findViewById(R.id.web_view_screen)).getLastLoadedUrl());
        shop.finish();

        account.findViewById(R.id.row_rates).performClick();
        RatesActivity rates = host.waitFor(RatesActivity.class, 5000);
        Spinner countries = (Spinner) rates.findViewById(R.id.rates_country_spiner);
        // The loop does not stop at the first match, so if more than one entry contains "[DE]" the
        // last one is selected.
        for (int i = 0; i < countries.getCount(); i++) {
            if (String.valueOf(countries.getItemAtPosition(i)).contains("[DE]")) {
                countries.setSelection(i);
            }
        }
        awaitText(host, rates, "Germany Mobile");
        // The whole screen description is the failure message, so a mismatch shows what was
        // actually listed.
        assertTrue(AppHost.describe(rates), AppHost.describe(rates).contains("Germany Mobile, $0.120, SMS, Germany, $0.060"));
    }

    @Test
    public void tellAFriendByEmailSendsTheInvitation() {
        AppHost host = new AppHost();
        TellFriendActivity tell = (TellFriendActivity) drawer(host, "ida123", 3);
        ((ListView) ((ViewGroup) tell.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        host.settle(300);
        // The last intent sent outside the app is the chooser, whose EXTRA_INTENT holds the mail
        // intent.
        Intent mail = host.outside().get(host.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:?subject="));
        // The app name is matched in its Uri.encode form, as it appears in the mailto URI, e.g. a
        // space as %20.
        assertTrue(mail.getDataString(), mail.getDataString().contains(Uri.encode(tell.getString(R.string.app_name))));
    }

    @Test
    public void checkRateShowsTheDestinationAndRateOfTheLongestPrefix() {
        AppHost host = new AppHost();
        host.signedUp("jon123");
        CheckrateActivity check = (CheckrateActivity) host.launch(new Intent(host.app, CheckrateActivity.class));
        ((EditText) check.findViewById(R.id.checkrate_prefix)).setText("48 512 345 678");
        check.findViewById(R.id.checkrate_btn_checkrate).performClick();
        awaitText(host, check, "Poland Mobile");
        assertEquals("0.090", ((TextView) check.findViewById(R.id.checkrate_info_rate_value)).getText().toString());
    }

    /** Signs the user in, starts the app and picks the drawer item at that position. */
    static android.app.Activity drawer(AppHost host, String user, int item) {
        DeviceContacts.register();
        host.signedUp(user);
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        ListView menu = (ListView) host.waitFor(TabsFragmentActivity.class, 10000).findViewById(R.id.more_menu_list);
        menu.performItemClick(null, item, item);
        return host.settle(500);
    }

    /**
     * The texts are a list, so contains matches one view's whole text, not part of one.
     */
    static void awaitText(AppHost host, final android.app.Activity activity, final String text) {
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return AppHost.texts(activity.getWindow().getDecorView()).contains(text);
            }
        }, 10000);
    }
}
