/*
 * Launches two standalone screens through AppHost with explicit intents. The first test picks
 * spinner position 2 on the region screen and confirms it. Once WelcomeActivity appears, it checks
 * that the stored region ISO is "PL" and that the stored web API URL equals the provider's current
 * server. The second test taps links on two intro pages and expects them, in tap order, among the
 * intents that left the app. It then checks that the intro-shown flag stays false until skip is
 * tapped, which finishes the activity and sets the flag.
 */
package unique.packagename.registration;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.version.VParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The region choice and the intro pages, two screens nothing in the app starts: each is started as
 * a launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionAndIntroTest {

    @Test
    public void theChosenRegionIsStoredWithItsServerAndSignUpFollows() {
        AppHost host = new AppHost();
        ChooseLocationActivity choose = (ChooseLocationActivity) host.launch(new Intent(host.app, ChooseLocationActivity.class));
        ((Spinner) choose.findViewById(R.id.registration_region_spiner)).setSelection(2);
        choose.findViewById(R.id.agree_location).performClick();
        host.waitFor(WelcomeActivity.class, 5000);
        assertEquals("PL", VippieApplication.getSettings().getRegionIso());
        // The provider is asked at assertion time, so the stored URL and the provider's server
        // must agree once the region is chosen.
        assertEquals(VippieApplication.getSettings().getWebApiUrl(), VippieApplication.getWAServersProvider().getServer());
    }

    @Test
    public void theIntroPagesOpenTheirLinksAndSkippingEndsTheIntro() {
        AppHost host = new AppHost();
        IntroActivity intro = (IntroActivity) host.launch(new Intent(host.app, IntroActivity.class));
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        // host.outside() lists intents sent out of the app in order, so this tap must come before
        // the offer tap to match indexes 0 and 1 below.
        pager.getChildAt(0).findViewById(R.id.rates).performClick();
        pager.setCurrentItem(1);
        // The pause lets the page change land before page 1's child is looked up.
        host.settle(300);
        pager.getChildAt(1).findViewById(R.id.offer).performClick();
        host.settle(300);
        assertEquals(VParameters.INTRO_RATES_LINK, host.outside().get(0).getDataString());
        assertEquals(VParameters.INTRO_OFFER_LINK, host.outside().get(1).getDataString());
        // Opening links alone must not mark the intro as seen.
        assertFalse(VippieApplication.getSettings().wasIntroShowed());
        pager.getChildAt(1).findViewById(R.id.skip).performClick();
        host.settle(300);
        assertTrue(intro.isFinishing());
        assertTrue(VippieApplication.getSettings().wasIntroShowed());
    }
}
