/*
 * Runs the app's main screen: a three-page ViewPager (contacts, message threads, calls log) under
 * a sliding tab strip, plus a left drawer that holds a more-menu fragment. On creation it either
 * starts a background version check against the server or registers directly, passes share and
 * call-intercept intents on, and picks the starting page from intent extras. The version check
 * runs on a worker thread and posts its result to a main-thread Handler, which shows an optional
 * or an obligatory update dialog. The drawer's open and close callbacks swap the toolbar title and
 * the current page's options menu, and set the drawer fragment's hidden flag that back handling
 * reads.
 */
package unique.packagename.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.util.NativeActionInterceptHelper;
import unique.packagename.util.ShareActionHelper;

public class TabsFragmentActivity extends VippieActionBarActivity implements PhotoChangeDialogFragment.OnMyProfilePhotoChanged{

	/**
	 * Handler message codes for the update dialogs. The obligatory one is checked first in
	 * handleHelloCheck, so it wins when both thresholds are exceeded.
	 */
	private static final int MSG_HELLO_OPTIONAL = 1;
	private static final int MSG_HELLO_OBLIGATORY = 0;
	/**
	 * Path only: doHello asks the servers provider to build the full URI from it.
	 */
	private static final String WS_HELLO_LINK = "/hello.ashx";

	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mViewPager;
	/**
	 * Integer passed through to the adapter as the calls-log page filter; it defaults to 0 when
	 * absent.
	 */
	private static final String START_FILTER_EXTRA = "start_filter_extra";
	private static final String START_TAB_EXTRA = "start_tab_extra";
	private ActionBar mActionBar;
	
	private DialerTabsPagerAdapter mPagerAdapter;
	/* Navigation drawer toggle */
	private ActionBarDrawerToggle mDrawerToggle;
	private MoreMenuFragment mMoreMenuFragment;
	private DrawerLayout mDrawerLayout;
	private View mMenuFrame;

	
	/**
	 * Each constant's value is the pager position of its page and is used as an index directly.
	 * The order must match the adapter's pages, titles and icons arrays.
	 */
	public enum Tabs{TAB_CONTACTS(0), TAB_MESSAGES(1), TAB_CALLSLOG(2);
		private int value;
	    private Tabs(int value) {
	            this.value = value;
	    }
	    public final int getValue() { return value; }
	}
	

	public static Intent newInstance(Context ctx){
		return newInstance(ctx, Tabs.TAB_CONTACTS, 0);
	}
	
	public static Intent newInstance(Context ctx, Tabs startTab){
		return newInstance(ctx, startTab, 0);
	}
	
	/**
	 * A started intent carries both extras. For example, newInstance(ctx, Tabs.TAB_CALLSLOG, f)
	 * opens on page 2, and the calls-log fragment is built with filter f.
	 */
	public static Intent newInstance(Context ctx, Tabs startTab, int extra){
	    Intent intent = new Intent(ctx, TabsFragmentActivity.class);
	    intent.putExtra(START_TAB_EXTRA, startTab.getValue());
	    intent.putExtra(START_FILTER_EXTRA, extra);
	    return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("TabsActivity.OnCreate");
		

		// Re-enables the sync flag in that preference file each time the screen is created;
		// apply() writes it asynchronously.
		getSharedPreferences("PastSynchronizationPreference",
				MODE_PRIVATE).edit().putBoolean("EnableToSync", true).apply();

		// When the version check has not yet run, registration is left to handleHelloCheck's
		// outcome. Otherwise the app registers here, except when the SIP manager reports it was
		// started from a push notification.
		if (!VippieApplication.wasHelloChecked()) {
			handleHelloCheck();
		} else {
			if (!VippieApplication.getSipManager()
					.isStartedFromPushNotification()) {
				Log.d("DialerTabsFragmentActivity.onCreate register is triggered");
				VippieApplication.register();
			}
		}

		handleSharePicker(getIntent());
		handleActivityStartIntent(getIntent());
		
		handleFeedbackRequest();
		
		com.jalvatra.util.Log.d("DialerTabsFragmentActivity: OnCreate end");
		// The layout must be set before any findViewById below, including the one in setupToolbar.
		setContentView(R.layout.drawer_layout);
		setupToolbar();
		
        // Initialize the ViewPager and set an adapter
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Setup PagerSlidingTabStrip
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // The adapter is built from the launching intent only. Later intents in onNewIntent can
        // change the page but not the calls-log filter.
        mPagerAdapter = new DialerTabsPagerAdapter(getSupportFragmentManager(), getIntent().getIntExtra(START_FILTER_EXTRA, 0));
        // With three pages, a limit of 2 keeps every page alive whichever one is showing, so
        // swipes never destroy a page fragment.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        
		// Runs after setAdapter so setCurrentItem has pages to select. ViewPager clamps an
		// out-of-range index to 0..2.
		handleStartTab(getIntent());
		// The tab strip reads its tabs from the pager, so the adapter must already be set.
		setupTabs();
		// Creates mDrawerToggle and mMoreMenuFragment. onPostCreate, onOptionsItemSelected,
		// onDestroy and onBackPressed all dereference these, so this call must stay in onCreate.
		setupDrawer();
		ReferUtil.checkRefering(this);
	}

	private void setupToolbar() {
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    
	    setSupportActionBar(toolbar);
	    setupActionBar();
	}

	private void handleSharePicker(Intent intent) {
		if (ShareActionHelper.isActionShareForIntent(intent)) {
			showContactPickerForShare(intent);
		}
	}

	private void showContactPickerForShare(Intent intent) {

		Intent shareIntent = new Intent(this, ShareMessagesActivity.class);

		ShareActionHelper.extractDataFromStartIntent(intent, shareIntent);

		startActivity(shareIntent);

	}

	private void handleFeedbackRequest() {
		VippieApplication.getSettings().getEditor().get("feedback_request_shown").getValueBoolean();
	
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
		com.jalvatra.util.Log.d("TabsActivity.onNewIntent");
		 
		super.onNewIntent(intent);
        
		handleActivityStartIntent(intent);
		handleSharePicker(intent);
		handleStartTab(intent);
		com.jalvatra.util.Log.d("TabsActivity.onNewIntent end");
    }

	
	private void handleStartTab(Intent startIntent) {
	
		int startTab = startIntent.getIntExtra(START_TAB_EXTRA, Tabs.TAB_CONTACTS.getValue());
		mViewPager.setCurrentItem(startTab);
	}

	/**
	 * A null intent is skipped; otherwise the helper looks in it for a call action to intercept.
	 */
	private void handleActivityStartIntent(Intent startIntent) {
		if (startIntent != null) {
			NativeActionInterceptHelper inter = new NativeActionInterceptHelper(
					this);
			inter.handleCallInterceptFromIntentIfProvided(startIntent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		com.jalvatra.util.Log.d("TabsActivity.onDestroy");
		mDrawerToggle.setDrawerIndicatorEnabled(false);

		super.onDestroy();
	}

	/*
	 * Closes the more menu drawer if it is open, otherwise handles back as usual.
	 */
	@Override
	public void onBackPressed() {

		Log.i("DialerTabsFragmentActivity: back pressed");

		// The hidden flag is kept only by the drawer callbacks in setupDrawer, so an open drawer
		// takes the back press instead of the activity.
		if(!mMoreMenuFragment.isHiddenn()){
			setDrawerState(false);
		} else {

			super.onBackPressed();

		}


	}

	/**
	 * Asks the server for the minimal and current versions and offers an
	 * update if this version is lower
	 */
	private void handleHelloCheck() {
		// The request runs on its own thread because Android forbids network I/O on the main
		// thread. Results reach the UI only through mHandler.
		Runnable hc = new Runnable() {

			@Override
			public void run() {
				String response = doHello();
				String appV = VippieApplication.getAppVersion();
				Log.d("DialerTabsFragmentActivity: response from Hello: " + response
						+ " version is: " + appV);
				if(response != null) {
					// Non-null responses of three characters or fewer skip parsing and just
					// register.
					if (response.length() > 3) {
					try {
							JSONObject jobject = new JSONObject(response);
							String mv = jobject.getString("mv");
							String cv = jobject.getString("cv");
							String rn = jobject.getString("rn");

							String[] myVersion = appV.split("\\.");
							String[] minVersion = mv.split("\\.");
							String[] currentVersion = cv.split("\\.");

							// Marked as checked before comparing, so the next onCreate takes the
							// direct-register branch. On this parsed path the runnable itself
							// never calls register; it only may post an alert.
							VippieApplication.setHelloCheck(true);

							if (isMyVersionLower(myVersion, minVersion)) {
								mHandler.sendMessage(mHandler.obtainMessage(
														MSG_HELLO_OBLIGATORY, rn));
							} else if (isMyVersionLower(myVersion, currentVersion)){
								mHandler.sendMessage(mHandler.obtainMessage(
														MSG_HELLO_OPTIONAL, rn));
							}
						} catch (Exception e) {
							com.jalvatra.util.Log.e(
									"DialerActivity problem parsing version response, conditionaly register",
									e);
							VippieApplication.setHelloCheck(true);
							VippieApplication.register();
						}
					} else {
						VippieApplication.register();
					}

				} else {
					com.jalvatra.util.Log.e("DialerTabsFragmentActivity: can't do hello check repsonse is " + response );
					VippieApplication.register();
				
				}

			}
		};
		new Thread(hc).start();

	}

	/**
	 * Compares part by part, up to the required version's length, and the first unequal part
	 * decides. For example, 2.3.1 against 2.4 gives 2 = 2, then 3 < 4, so true. 2.4.9 against 2.4
	 * is equal through both parts and returns false, because extra local parts are ignored.
	 */
	private boolean isMyVersionLower(String[] myVersion,
			String[] requiredVersion) {

		for (int i = 0; i < requiredVersion.length; i++) {// we learn this
			// number from
			// server.
			if (Integer.valueOf(myVersion[i]).intValue() > Integer.valueOf(
					requiredVersion[i]).intValue()) {// then we don't need to
				// update
				return false;
			} else {
				if (Integer.valueOf(myVersion[i]).intValue() < Integer.valueOf(
						requiredVersion[i]).intValue()) {// in this case we have
					// to update
					return true;

				} else {
					continue;
				}
			}

		}

		return false;
	}

	/**
	 * Posts os=and and dv set to the app version. It returns the raw response body, or null if
	 * building the URI or the request throws.
	 */
	private String doHello() {
		String rt = null;
		String appVersion = VippieApplication.getAppVersion();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("os", "and"));
		parameters.add(new BasicNameValuePair("dv", appVersion));
		FastPostHttp postHttp = new FastPostHttp();
		try {
			String llnk = VippieApplication.getWAServersProvider()
					.createUri(WS_HELLO_LINK);
			rt = postHttp.request(parameters, llnk);

		} catch (Exception e) {
			com.jalvatra.util.Log.e("Error setting voicemail attachmend send email ", e);

		}
		return rt;
	}

	private void showOptionalUpdateHelloAlert(String relnotes) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.hello_title_optional);
		alertDialog.setMessage(getString(R.string.hello_message_optional)
				+ "\n" + relnotes);

		alertDialog.setPositiveButton(getText(R.string.hello_update),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						updateApp();
					}
				});
		alertDialog.setNegativeButton(getText(R.string.hello_do_not_update),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Unlike the optional dialog, this one cannot be dismissed by back or an outside touch, so the
	 * user must choose update or exit.
	 */
	private void showObligatoryHelloAlert(String relnotes) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.hello_title_obligatory);
		alertDialog.setMessage(getString(R.string.hello_message_obligatory)
				+ "\n" + relnotes);
		alertDialog.setPositiveButton(getText(R.string.hello_update),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateApp();
					}
				});
		alertDialog.setNegativeButton(getText(R.string.hello_exit),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				});
		AlertDialog alert = alertDialog.create();
		alert.setCancelable(false);

		alert.setCanceledOnTouchOutside(false);
		alert.show();

	}

	private void updateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens this package's store listing via the market: scheme.
		intent.setData(Uri.parse("market://details?id="
				+ getPackageName()));
		startActivity(intent);

	}

	protected void exit() {
		// Shuts the application down first, then finishes this activity.
		VippieApplication.exitApp();
		finish();
	}
	
	/*
	 * This handler is used in handleHelloCheck() 
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_HELLO_OBLIGATORY : {

				String relNotes = (String) msg.obj;
				showObligatoryHelloAlert(relNotes);
				break;
			}
			case MSG_HELLO_OPTIONAL : {
				String relNotes = (String) msg.obj;
				showOptionalUpdateHelloAlert(relNotes);
				break;



			}
			

			}
		}
	};
	
	
	private void setupDrawer() {
	
	    mMenuFrame = findViewById(R.id.left_drawer);
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    
		// When the drawer closes, the current page gets its options menu and title back. When it
		// opens, the page's menu is suppressed and the toolbar shows the more-menu title. Each
		// change invalidates the menu so it is rebuilt.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close ){
			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				int curPos = mViewPager.getCurrentItem();
				// Returns the live fragment because instantiateItem stores whatever instance the
				// FragmentManager supplied.
				Fragment fragment = mPagerAdapter.getItem(curPos);
				// Every page must implement IVippieFragment, or this cast fails when the drawer
				// closes.
				String name = ((IVippieFragment) fragment).getName(drawerView.getContext());
				
				fragment.setHasOptionsMenu(true);
				getSupportActionBar().setTitle(name);
				supportInvalidateOptionsMenu();
				mMoreMenuFragment.setIsHidden(true);
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				int curPos = mViewPager.getCurrentItem();
				Fragment fragment = mPagerAdapter.getItem(curPos);
				
				fragment.setHasOptionsMenu(false);
				getSupportActionBar().setTitle(R.string.more_menu);
				supportInvalidateOptionsMenu();
				mMoreMenuFragment.setIsHidden(false);
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mMoreMenuFragment = new MoreMenuFragment();
	
		// The drawer content is replaced rather than added, so recreating the activity still
		// leaves one menu fragment in the frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, mMoreMenuFragment).commit();
		
	}

	/**
	 * true opens the left drawer and false closes it. Either way the toggle's callbacks then
	 * update the title, menu and hidden flag.
	 */
	public void setDrawerState(boolean isEnabled){
	    if ( isEnabled ) {
	        mDrawerLayout.openDrawer(mMenuFrame);
	    }
	    else {
	        mDrawerLayout.closeDrawer(mMenuFrame);
	    }
	}

	private void setupTabs() {

		mActionBar = getSupportActionBar();

		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}


	private void setupActionBarStyle() {
		SpannableString s = new SpannableString(getString(R.string.app_name));
		s.setSpan(new TypefaceSpan(), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		mActionBar.setTitle(s);	

		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
	
        mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle other action bar items...
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	
	public void nop(View v){}

	public void forceCrash(View v){ throw new RuntimeException("This is a crash"); }

    @Override
    public String getName() {
	return getString(R.string.contacts_title);
    }
    
    
    public LinearLayout getTabsContainer(){
		return mPagerSlidingTabStrip.getTabsContainer();
    }
	
    public void setupTabsVisible(boolean isVisible){
    	if(isVisible){
    		mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
    	} else {
    		mPagerSlidingTabStrip.setVisibility(View.GONE);
    	}
    }
    
/**
 * 
 * FragmentPagerAdapter AND PagerSlidingTabStrip implementation
 * 
 */
	private class DialerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconAndBagesTabProvider {
		/**
		 * Starts with the three fragments from initPages. Entries are later overwritten with the
		 * instances actually attached.
		 */
		ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
		
		String[] titles = {
								getString(R.string.contacts_title),
								getString(R.string.messages_threads_title),
								getString(R.string.calls_log_title)
							};
		int[] icon = {
						R.drawable.contacts_tab_selector,
						R.drawable.messages_tab_selector,
						R.drawable.callslog_tab_selector
					};
		
		/**
		 * startSubpage reaches only the calls-log fragment, as its filter.
		 */
		DialerTabsPagerAdapter(FragmentManager fm, int startSubpage) {
		   super(fm);
		   initPages(startSubpage);
		}
		
		
		@Override
		public Fragment getItem(int position) {
			return (Fragment) pages.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses an existing fragment found by tag, for example after
			// recreation, instead of calling getItem. Storing it here keeps pages pointing at the
			// attached instance.
			Object fragment = super.instantiateItem(container, position);
			pages.set(position, (IVippieFragment) fragment);
			return fragment;
		}

		@Override
		public int getCount() {
		    // Fixed at three to match pages, titles and icon; a new page needs an entry in all of
		    // them.
		    return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
		    return titles[position];
		}
		
		void initPages(int callslogFilter){
		   pages.add(ContactsListFragment.newInstance(ContactsFilter.BUDDY));
		   pages.add(MsgThreadsFragment.newInstance(false));
		   pages.add(CallsLogCursorFragment.newInstance(callslogFilter));
		}
	
		@Override
		public int getPageIconResId(int position) {
			return icon[position];
			
		}

		@Override
		public View getCustomTabView(ViewGroup parent, int position) {
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = inflater.inflate(R.layout.tab_layout, parent, false);
			
			ImageView img = (ImageView)view.findViewById(R.id.tab_title);
			// Each custom tab shows only the page's selector drawable; the title strings are used
			// only through getPageTitle.
			img.setImageDrawable(getResources().getDrawable(icon[position]));
			
			return view;
		}
	}


	@Override
	public void photoChanged() {
		
		// Posted to the UI thread so callers may be on any thread. The null check covers calls
		// that arrive before setupDrawer has created the menu fragment.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mMoreMenuFragment != null){
					mMoreMenuFragment.setMoreMenuAvatar();
				}
				
			}
		});
		

		
		
	}
	
}
