/*
 * Launches the app from its main entry as a signed-up user and walks the tab screen: each pager
 * page, then the navigation drawer and each of its items. After launch the test waits for the tabs
 * screen and for SIP registration. The exit item is judged by the SIP accounts going away, so
 * registration must come first. Tabs are clicked from last to first, and each drawer screen is
 * opened and backed out of in menu order. The exit item comes last and leaves no screen open.
 */
package unique.packagename.tabs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theTabsShowTheirPagesAndTheDrawerRunsEachItemUpToExit() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        host.signedUp("dan");
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, 10000);
        // Without this wait, the final check that no SIP accounts remain could pass before any
        // account had been made.
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().isRegistered();
            }
        }, 10000);

        ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
        Class<?>[] pages = {ContactsListFragment.class, MsgThreadsFragment.class, CallsLogCursorFragment.class};
        // Counting down from index 2 means that after the first click each click leaves the page
        // the previous click showed.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabsContainer().getChildAt(i).performClick();
            host.settle(300);
            // The adapter's item at the current index is the shown page. It must be of the
            // expected class, resumed and marked visible, so a page that is built but hidden
            // fails.
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            assertTrue(pages[i].isInstance(page) && page.isResumed() && page.getUserVisibleHint());
        }

        ArrayList<View> menuButton = new ArrayList<View>();
        // The drawer toggle is found by its content description, the drawer_open string, searched
        // inside the toolbar.
        tabs.findViewById(R.id.toolbar).findViewsWithText(menuButton, tabs.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        // Frames are drawn for 500 ms so the opening drawer can finish before isDrawerOpen is
        // checked.
        host.drawFrames(tabs, 500);
        assertTrue(((DrawerLayout) tabs.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The user name heads the drawer, then the menu in order. In the more_menu_list positions
        // 0 to 4 are the five screens and 5 is exit.
        assertEquals(Arrays.asList("dan", "My profile", "Account", "Settings", "Tell friends", "Help", "Exit (only in Debug)"),
                AppHost.texts(tabs.findViewById(R.id.left_drawer)));

        ListView items = (ListView) tabs.findViewById(R.id.more_menu_list);
        Class<?>[] screens = {MyProfileActivity.class, AccountFragmentActivity.class, SettingsActivity.class, TellFriendActivity.class, HelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Position and id are both i. Each screen is backed out of and the tabs screen must
            // return, so every item is clicked from the tabs screen.
            items.performItemClick(items.getChildAt(i), i, i);
            host.waitFor((Class<Activity>) screens[i], 5000).onBackPressed();
            host.waitFor(TabsFragmentActivity.class, 5000);
        }
        // Position 5 is the last entry, the exit item.
        items.performItemClick(items.getChildAt(5), 5, 5);
        // the app closes its screens and lets go of its SIP account
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return PJSIPWrapper.getAccounts().length == 0;
            }
        }, 10000);
        // Having no current activity means every screen has been finished.
        assertNull(host.current());
    }
}
