/*
 * Shows the intro as a ViewPager over a fixed array of two fragment pages and lets a page end it
 * through skipIntro, which records that in settings before finishing.
 */
package unique.packagename.registration.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.intro.first.InviteFragment;
import unique.packagename.registration.intro.first.RateFragment;
import unique.packagename.settings.SettingsEditor;

/**
 * The intro pages, swiped one after another: rates, then the invite offer. Skipping ends the
 * intro, which is remembered (Settings.wasIntroShowed).
 */
public class IntroActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		// The adapter hands out these same instances by position, so positions stay below
		// pages.length, the count getCount reports.
		final Fragment[] pages = { new RateFragment(), new InviteFragment() };
		((ViewPager) findViewById(R.id.intro_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}

	public void skipIntro() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The flag is committed before finish, so storing it does not depend on this activity
		// living on.
		editor.setSetting("was_intro", true);
		editor.commit();
		finish();
	}

	@Override
	public String getName() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}
}
