/*
 * Application object that keeps process-wide static state and drives SIP sign-in. onCreate sets up
 * crash reporting, analytics, image loading, the event bus and the database, then creates the
 * NetHandler, whose looper runs the blocking SIP steps one message at a time. register() hooks the
 * connectivity and screen receivers and queues an open of the SIP manager. Once the manager is
 * ready, its listener queues the actual registration; on failure it asks RegistrationScheduler for
 * a retry with a growing delay. Foreground changes are debounced on sHandler and call register()
 * when the app comes forward, and nearly every static helper reads sContext, which the constructor
 * sets.
 */
package unique.packagename;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;
import com.jalvatra.jni.NativeLibrariesLoader;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipServersManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.AndroidLogger;
import com.jalvatra.util.Log;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.db.DataProviderHelper;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.IFeaturesManager;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.service.CpuWakeLock;
import unique.packagename.service.ServiceExecutorFactory;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.RegistrationScheduler;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.WebApiServersProvider;
import unique.packagename.util.imageloader.AppImageLoader;

public class VippieApplication extends Application {
	private static final String TAG = "VippieApplication";
    /**
     * Failures up to this count are retried after SHORT_REREGISTER_DELAY; from the sixth failure
     * on, autoReregister switches to LONG_REREGISTER_DELAY.
     */
    public static final int MAX_INVALID_REGISTRATION_ATTEMPTS = 5;
    /**
     * Milliseconds, 30 s; registerIfPossible also uses this as its retry delay when no network is
     * up.
     */
    public static final int LONG_REREGISTER_DELAY = 30 * 1000;
    public static final int SHORT_REREGISTER_DELAY = 5 * 1000;
    /**
     * What-codes for sHandler; they are separate from the NetHandler codes, which go to a
     * different handler.
     */
    private static final int MSG_SHOW_TOAST = 5;
    private static final int MSG_SHOW_TOAST_RES = 6;
    private static final int MSG_APP_STATUS = 7;
    /**
     * Milliseconds that setApplicationForeground waits before MSG_APP_STATUS is handled; a newer
     * call inside this window replaces the pending message.
     */
    private static final int MSG_DELAY = 3000;
    /**
     * Action codes read by handleNumber.
     */
    public static final int ACTION_DEFAULT = 0;
    public static final int ACTION_CALL = 1;
    public static final int ACTION_SEND_MESSAGE = 2;
    private static final int MAX_NORMAL_CACHE_SIZE_IN_MB = 10;
    /**
     * Bytes in one megabyte; turns the result of getImageCacheMaxSizeMB into the byte limit of the
     * memory cache.
     */
    private static final int MAX_NORMAL_CACHE_MEGA = 1024*1024;
    /**
     * Counts consecutive registration failures; only a 200 result in onRegistrationResult resets
     * it to zero.
     */
    private static int mInvalidRegistrationAttempts = 0;
    /**
     * Set in the constructor to the Application instance, so it exists before any static helper
     * that reads it can run.
     */
    private static Context sContext;
    private static ILogStorage sLogStorage;
    private static AndroidLogger sLogger;
    private static boolean mCallVoip = false;
    private static String mCallThruNumber = "number!@#";
    static private ApplicationForegroundListener sForegroundListener;
    /**
     * One thread, so submitted tasks run one at a time in arrival order.
     */
    static private ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written only through setHelloCheck and read by wasHelloChecked; exitApp clears it.
     */
    static private boolean mHelloChecked = false;
    /**
     * Guards init so its setup runs once per process, even when init is called again.
     */
    static private boolean sInited;
    /**
     * Read and cleared by deinit, which relaunches Main when this is true.
     */
    static private boolean sRestartOnExit = false;
    private static Tracker tracker;
    public static void setRestartOnExit(boolean value)
    {
    	sRestartOnExit = value;
    }
    
    /**
     * Requires both the stored user name and the stored password to contain non-blank text;
     * whitespace-only values fail here, unlike in registerBlocking. The SIP listener's onReady
     * uses this to decide whether to queue a register.
     */
    static public boolean isRegisterPossible()
    {
    	boolean res = true;
    	
    	AndroidSettings settings = VippieApplication.getSettings();
    	
    	String userName = settings.getUserName();
        String password = settings.getPassword();
        
        boolean userValid = !StringUtils.isNullOrEmptyWhenTrimmed(userName);
        boolean passwordValid = !StringUtils.isNullOrEmptyWhenTrimmed(password);
        res = userValid && passwordValid;
        
        Log.d(String.format("registerPossible: %b userValid: %b passwordValid: %b", res, userValid, passwordValid));
        return res;
    }
    
    /**
     * Depends only on the stored was-registered flag; credentials are not checked here.
     */
    static public boolean isAutoRegisterPossible()
    {
    	boolean res = true;
    	
    	AndroidSettings settings = VippieApplication.getSettings();
    	
    	res = settings.getWasRegistered();
        
        Log.d(String.format("autoRegisterPossible: %b", res));
        return res;
    }
    /**
     * Owns a handler on a looper obtained from LooperCreator, created lazily on first use. Each
     * public method only posts a message, so the caller returns at once, and the blocking SIP work
     * in InnerHandler runs one message at a time in queue order.
     */
    static private class NetHandler
    {
    	private Handler mHandler;
    	
    	public static final int MSG_OPEN_SIP_MANAGER = 0;
    	public static final int MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION = 1;
		public static final int MSG_REGISTER = 2;
		public static final int MSG_UNREGISTER = 3;
		public static final int MSG_RELEASE_ALL_NETWORK_SERVICES = 4;
		public static final int MSG_NETWORK_CHANGED = 5;
    	
    	private static class InnerHandler extends Handler
    	{
    		public InnerHandler(Looper looper)
    		{
    			super(looper);
    		}
    		
    		/**
    		 * Maps each message to the matching blocking static method. SipManagerException is
    		 * caught and logged either here or inside the called method, so one failed step does
    		 * not leave this switch by an exception.
    		 */
    		public void handleMessage(Message msg)
    		{
    			super.handleMessage(msg);
    			switch (msg.what)
    			{
    				case MSG_OPEN_SIP_MANAGER:
    					VippieApplication.openSipManagerBlocking(false);
    					break;
    				case MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION:
    					VippieApplication.openSipManagerBlocking(true);
    					break;
    				case MSG_REGISTER:
    					VippieApplication.registerBlocking();
    					break;
    				case MSG_UNREGISTER:
    					try
    					{
    						VippieApplication.getSipManager().unregister();
    					}
    					catch (ISipManager.SipManagerException e)
    					{
    						Log.w("Error while unregistering", e);
    					}
    					break;
    				case MSG_NETWORK_CHANGED:
    					try
    					{
    						VippieApplication.getSipManager().networkChanged();
    					}
    					catch (ISipManager.SipManagerException e)
    					{
    						Log.w("Error while unregistering", e);
    					}
    					break;
    				case MSG_RELEASE_ALL_NETWORK_SERVICES:
    					VippieApplication.releaseAllNetworkServicesBlocking();
    					break;
    			}
    		}
    	}

    	/**
    	 * Queues an open of the SIP manager and passes on whether the push-notification path
    	 * started it; messages already queued are left in place.
    	 */
    	public void register(boolean startedFromPushNotification)
    	{
    		if( startedFromPushNotification )
    			requestHandler().sendEmptyMessage(MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION);
    		else
    			requestHandler().sendEmptyMessage(MSG_OPEN_SIP_MANAGER);
    	}
    	
    	public void register()
    	{
    		// Dropping any queued MSG_REGISTER first keeps at most one register pending, so a
    		// burst of calls collapses into one registration.
    		requestHandler().removeMessages(MSG_REGISTER);
    		requestHandler().sendEmptyMessage(MSG_REGISTER);
    	}

		public void registerDelayed()
		{
			requestHandler().removeMessages(MSG_REGISTER);
			// Waits 6000 ms, and each new call restarts the wait. Repeated connectivity broadcasts
			// within six seconds therefore lead to a single register.
			requestHandler().sendEmptyMessageDelayed(MSG_REGISTER, 6000);
		}

    	public void close()
    	{
    		// Quitting the looper stops message handling and discards any messages still queued.
    		requestHandler().getLooper().quit();
    	}
    	
    	public void unregister()
    	{
    		// A pending register is cancelled so it cannot run after the unregister.
    		requestHandler().removeMessages(MSG_REGISTER);
    		requestHandler().sendEmptyMessage(MSG_UNREGISTER);
    	}
    	
    	public void networkChanged()
    	{
    		// Drops a pending register; callers that still want one, such as ConnectionReceiver,
    		// queue it after this call.
    		requestHandler().removeMessages(MSG_REGISTER);
    		requestHandler().sendEmptyMessage(MSG_NETWORK_CHANGED);
    	}
    	
    	public void releaseAllNetworkServices()
    	{
    		requestHandler().removeMessages(MSG_REGISTER);
    		requestHandler().sendEmptyMessage(MSG_RELEASE_ALL_NETWORK_SERVICES);
    	}
    	
    	/**
    	 * Synchronized so that concurrent first callers create only one handler and one looper.
    	 */
    	private synchronized Handler requestHandler()
    	{
    		if (mHandler == null)
    		{
    			LooperCreator looper = new LooperCreator();
    			mHandler = new InnerHandler(looper.getLooper());
    		}
    		return mHandler;
    	}
    }

    static private NetHandler sNetHandler;
    
    /**
     * Does nothing when the app is not marked running. If the app is running and the network is
     * up, it queues an open of the SIP manager, preceded by a network-change message when forced.
     * If the app is running but there is no network, it asks the scheduler to retry after 30 s,
     * not forced.
     */
    private static void registerIfPossible(boolean forced)
    {
    	boolean appRunning = isApplicationRunning();
    	
    	boolean internetConnectionAvailable = internetConnectionAvailable();
    	
    	Log.d(String.format("Register if possible appRunning:%b internetConnectionAvailable:%b", appRunning, internetConnectionAvailable));

        if (appRunning)
    	{
			if(internetConnectionAvailable()) {
				if (forced) {
					Log.d("Forced unregister before registering");
					// Queued before register, so InnerHandler processes MSG_NETWORK_CHANGED before
					// MSG_OPEN_SIP_MANAGER.
					networkChanged();
				}

				register();
			}
			else
			registerAfter(LONG_REREGISTER_DELAY, false);
    	}
    }
    /**
     * Runs before attachBaseContext and onCreate, so the logger and sContext are set before either
     * of them.
     */
    public VippieApplication()
    {
        super();
        Log.setLogger(new AndroidLogger());
        sContext = this;
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files; this must happen before any class from them is
		// touched.
		MultiDex.install(this);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    	Log.v("VippieApplication.onCreate()");

		// Native libraries load first, before the crash reporter's NDK kit or anything else calls
		// into them.
		NativeLibrariesLoader.loadLibraries(getContext());
		initCrashlytics();

        // StorageUtils must be ready before init, because initImageLoader asks it for the
        // attachments folder.
        StorageUtils.init(this);
        init();

        setAutoReregisterEnabled(true);

        initAnalytics();

        VippieDatabase.open(this);

        // Created only here. register, unregister, networkChanged and the other NetHandler
        // wrappers dereference sNetHandler, so they must not run before this line.
        sNetHandler = new NetHandler();

        initFactories();
    }

    /**
     * Starts Fabric with the Java and NDK crash kits and tags reports with the stored display name
     * and user name. Empty values are replaced by fixed placeholder strings; a null value passes
     * through unchanged.
     */
    public void initCrashlytics()
    {
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Settings settings = getSettings();
        String displayName = settings.getDisplayName();
        String userName = settings.getUserName();
		if("".equals(displayName))
		{
			displayName = "startingDisplayname";
		}
		if("".equals(userName))
		{
			userName = "startingUsername";
		}
		Crashlytics.setUserIdentifier(displayName);
        Crashlytics.setUserName(userName);
    }

    private void initAnalytics()
    {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        // Seconds: 60 * 30 = 1800, so hits are batched locally and dispatched every 30 minutes.
        ga.setLocalDispatchPeriod(60 * 30);
        tracker = ga.newTracker(getString(R.string.ga_trackingId));
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Throws until initAnalytics has run in onCreate.
     */
    public static Tracker getTracker()
    {
        if(tracker == null)
            throw new NullPointerException("Analytics tracker is null, analytics seems not enabled here");
        return tracker;
    }

    /**
     * Static, synchronized and flag-guarded, so concurrent or repeated calls perform the setup
     * only once. RegisterExecutor uses the wake lock, which is created right after the scheduler.
     */
    public static synchronized void init() {
    	if (!sInited)
    	{
    		sInited = true;

			initRegistrationScheduler();
    		initCpuWakelock();
			initImageLoader();
			initEventBus();
    	}
    }
    /**
     * Installs the factories that ServiceExecutorProvider and ContactsDAOProvider hand out later;
     * both are given the application context.
     */
    private void initFactories(){
		ServiceExecutorProvider.setFactory(new ServiceExecutorFactory(getApplicationContext()));
		ContactsDAOProvider.setContactFactory(new ContactsDAO(getApplicationContext()));
	}

    private static void initImageLoader()
	{
		// The disk cache lives in the attachments folder; mkdir creates only the last level of the
		// path.
		File file = new File(StorageUtils.getFolder("attachments/"));
		if(!file.exists())
		{
			file.mkdir();
		}
		// The memory cache is an LRU capped at getImageCacheMaxSize bytes.
		// denyCacheImageMultipleSizesInMemory keeps one decoded size per image in memory, and the
		// disk cache has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(sContext)
				.memoryCache(new LRULimitedMemoryCache(getImageCacheMaxSize()))
				.defaultDisplayImageOptions(AppImageLoader.OPTIONS_GLOBAL_DEFAULT)
				.imageDownloader(new CommonDownloader(sContext))
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiskCache(file))
				.build();
		AppImageLoader.getInstance().init(config, sContext);
	}

	private static void initEventBus()
	{
		// installDefaultEventBus makes this configured bus the one EventBus.getDefault returns.
		// EventBus throws if a default bus already exists, so this must run before any getDefault
		// call, and the sInited guard keeps it to a single run.
		EventBusBuilder eventBusBuilder = EventBus.builder();
		eventBusBuilder.logNoSubscriberMessages(false);
		eventBusBuilder.installDefaultEventBus();
	}

	private static int getImageCacheMaxSize()
	{
		// Example: a memoryClass of 64 gives (64 - 25) / 2 = 19 MB, and 19 * 1048576 = 19922944
		// bytes.
		return getImageCacheMaxSizeMB() * MAX_NORMAL_CACHE_MEGA;
	}

	private static int getImageCacheMaxSizeMB()
	{
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memoryClass = ((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		Log.d(TAG + " memoryClass: " + Integer.toString(memoryClass));
		// memoryClass is the per-app heap limit in MB; the strategy turns it into the cache size
		// in MB.
		int customMemoryClass = applyHeapSizeStrategy(memoryClass);
		Log.d(TAG + " memoryClass using custom heap size: " + Integer.toString(customMemoryClass));
		return customMemoryClass;
	}


	/**
	 * Cuts the cache limit on devices with a small heap: (memoryClass - 25) / 2 megabytes.
	 */
	private static int applyHeapSizeStrategy(int memoryClass)
	{
		// Integer division truncates: 48 gives 23 / 2 = 11 MB, and 128 gives 103 / 2 = 51 MB.
		return (memoryClass - 25) / 2;
	}

    /**
     * Relaunches Main in a new task when setRestartOnExit(true) was called. The flag is cleared
     * first, so only one relaunch follows, and NEW_TASK is required because sContext is not an
     * Activity.
     */
    public static synchronized void deinit() {
		if (sRestartOnExit)
		{
			sRestartOnExit = false;
			Intent intent = new Intent(sContext, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sContext.startActivity(intent);
		}
    }

    static private CpuWakeLock sCpuWakelock;

    /**
     * Creates the wake lock once; releaseCpuWakelock drops it, so a later call makes a fresh one.
     */
    static private void initCpuWakelock() {
    	if (sCpuWakelock == null)
    	{
    		sCpuWakelock = new CpuWakeLock(getContext());
    	}
    }

    static private void releaseCpuWakelock() {
    	if (sCpuWakelock != null)
    	{
    		// Releases every outstanding acquisition before the reference is dropped.
    		sCpuWakelock.releaseUntilRefCountIsZero();
    		sCpuWakelock = null;
    	}
    }

    private static RegistrationScheduler sRegistrationScheduler;
    
	/**
	 * Callback from RegistrationScheduler; it catches every exception, so a failed attempt cannot
	 * escape into the scheduler.
	 */
	private static class RegisterExecutor implements RegistrationScheduler.IListener
	{
		public void onRegisterRequest(boolean forced)
		{
			try
			{
				Log.d("Register triggered by scheduled MSG_POSTPONED_REGISTER");
				// forced comes from the scheduler request; both registerAfter calls in this class
				// pass false.
				registerIfPossible(forced);
				
				// Keep the CPU awake for a while after the registration request
				sCpuWakelock.acquireForSpecificTimePeriod(10000L);
			}
			catch (Exception e)
			{
				Log.w("VippieApplication onRegisterRequest error: " + e);
			}
		}
	}
    
    /**
     * Builds the scheduler once and routes its requests to RegisterExecutor.
     */
    private static void initRegistrationScheduler()
    {
    	if (sRegistrationScheduler == null)
		{
			sRegistrationScheduler = new RegistrationScheduler(getContext());
			sRegistrationScheduler.setListener(new RegisterExecutor());
		}
    }
    
    /**
     * Afterwards, registerAfter and cancelRegistrationScheduler do nothing until
     * initRegistrationScheduler runs again.
     */
    private static void destroyRegistrationScheduler()
    {
    	if (sRegistrationScheduler != null)
    	{
    		cancelRegistrationScheduler();
    		sRegistrationScheduler = null;
    	}
    }

    /**
     * Acts only when the current default handler is the Analytics ExceptionReporter, and then
     * swaps its parser for ReleaseExceptionParser; any other handler is left alone.
     */
    private void setupDefaultUncaughtExceptionHandler()
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (handler instanceof ExceptionReporter)
		{
			ExceptionReporter reporter = (ExceptionReporter) handler;
			reporter.setExceptionParser(new ReleaseExceptionParser());
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG + ".onLowMemory()");
		// The isInited check avoids touching a loader that initImageLoader has not set up. Only
		// the memory cache is cleared; the disk cache stays.
		if(AppImageLoader.getInstance().isInited())
		{
			AppImageLoader.getInstance().clearMemoryCache();
		}
	}

    /**
     * Teardown order: first mark the app not running, so receivers and scheduled requests stop
     * registering, and drop the connection receiver. Then close the SIP manager and remove its
     * listener. Finally release the database, geolocation and executor, and quit the NetHandler
     * looper.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    	Log.v("VippieApplication.onTerminate()");
    	
    	setApplicationRunning(false);
    	unregisterConnectionReceiver();
    	
    	ISipManager manager = getSipManager();
    	manager.close();
    	manager.unregisterListener(sSipManagerListener);
    	
    	VippieDatabase.release();

        getFeaturesManager().getGeolocationManager().release();

    	try
    	{    		
        	// Exceptions from the shutdown are ignored so the rest of the teardown still runs.
        	sExecutor.shutdownNow();
    	}
    	catch (Exception e) { }
    	
    	if (sNetHandler != null)
    		sNetHandler.close();
    }

    @Deprecated
    public static Context getContext()
	{
        return sContext;
    }
    
    private static String sPackageName;
    
    /**
     * Cached after the first successful lookup. If the lookup fails, the result stays null and the
     * next call tries again.
     */
    public static String getVippiePackageName()
    {
    	if (sPackageName == null)
    	{
	    	PackageManager pm = sContext.getPackageManager();
	    	try
	    	{
	    		PackageInfo pInfo = pm.getPackageInfo(sContext.getPackageName(), 0);
	    		sPackageName = pInfo.packageName;
	    	}
	    	catch (PackageManager.NameNotFoundException e)
		    {
	    		Log.e("VippieApplication: cannot generate package name", e);
	    	}
    	}
    	return sPackageName;
    }

    static public ISipManager getSipManager()
	{
    	return SipManager.getInstance();
    }

    static public IFeaturesManager getFeaturesManager()
    {
        return FeaturesManager.getInstance();
    }

    static public AndroidSettings getSettings()
	{
    	return SettingsManagerImpl.getInstance();
    }

    static public void releaseSettings()
    {
    	SettingsManagerImpl.release();
    }
    
    static public ContentResolver getContentResolverStatic()
	{
        return sContext.getContentResolver();
    }

	@Deprecated
	static public ContactsRepository getContactsRepository()
	{
    	return ContactsRepositoryImpl.getInstance();
    }

    /**
     * Starts a direct call (ACTION_CALL) to the decoded number. Above KitKat the intent is pinned
     * to the telecom package, otherwise to the phone package. If no activity in that package
     * handles it, the call falls back to nativeCallChoosenDialog, which sets no package.
     */
    static public void nativeCall(Context context, String number)
    {
    	Log.d("VippieApplication nativeCall: " + number);

		// Uri.decode undoes percent-encoding, then fromParts builds a tel URI and encodes the
		// number again as needed.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
		{ // bypass 'choose app' dialog on newer Android versions by forcing the use of
			// the Android dialer
			intent.setPackage("com.android.server.telecom");
		}
		else
		{
			intent.setPackage("com.android.phone");
		}

		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			nativeCallChoosenDialog(context, number); 
		}
    }

	/**
	 * internal helper method, start phone application via user preference dialog
	 */
    static public void nativeCallChoosenDialog(Context context, String number)
	{
		Log.d("VippieApplication nativeCallchooseDialog: " + number);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike nativeCall, this does not catch ActivityNotFoundException, so it reaches the
		// caller.
		context.startActivity(intent);
	}

	/**
	 * Uses the contact's display name when the contact exists, has a non-negative id and a
	 * non-blank name. Otherwise it falls back to phone; if phone is null, to the user part of the
	 * contact's first phone URI; if there is none, to an empty string. Example: a null contact
	 * with a null phone gives "".
	 */
	public static String getDisplayName(Contact contact, String phone)
	{
		String name;
        String number;
		if ((contact == null || contact.getId() < 0) 
	    		|| (contact.getDisplayName() == null)
	    		|| (contact.getDisplayName().trim().equals("")))
		{		
			if ((phone == null) )
			{
				Phone p = contact != null ? contact.getFirstPhone() : null;
				if (p != null)
					number = p.getUri().getUser();
				else
					number = "";
			}
			else
			{
				number = phone;
			}
			name = number;
		}
		else
		{
			name = contact.getDisplayName();
		}
		return name;
	}

	public static String getDeviceId_2()
	{
		TelephonyManager tManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	private static boolean isNullOrEmpty(String string)
	{
		return string == null || string.equals("");
	}

	/**
	 * A null or empty number gives the default contact-name string. Otherwise the number is looked
	 * up and also passed as the fallback, so an unknown number is shown as the number itself.
	 */
	public static String getDisplayName(String phoneNumber)
	{
		return !isNullOrEmpty(phoneNumber) ? getDisplayName(ContactsDAOProvider.getProvider().fetchByPhoneNumber(
				phoneNumber, false), phoneNumber) : sContext.getString(R.string.contact_name_default);
	}

	/**
	 * Strips everything except digits and plus signs, wherever they occur: "+1 (555) 010-2030"
	 * becomes "+15550102030". A null argument throws.
	 */
	public static String normalizeNumber(String phone)
	{
		return phone.replaceAll("[^+0-9]", "");
	}

	/**
	 * For a valid URI, ACTION_DEFAULT and ACTION_CALL only show a not-supported toast, and every
	 * other action, including ACTION_SEND_MESSAGE, does nothing. An invalid URI shows the
	 * empty-number toast.
	 */
	@Deprecated
	public static void handleNumber(Context context, SipUri uri, int action)
	{
		if (uri.isValid())
		{
			switch (action)
			{
				case ACTION_DEFAULT:
				case ACTION_CALL:
					Log.e("Action is not supported:" + action);
					Toast.makeText(sContext, "Action is not supported:" + action, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
		else
		{
			Toast.makeText(sContext, R.string.empty_number_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true without consulting any state.
	 */
	public static boolean checkRegisterForCall()
	{
		return true;
	}

	public static void showContactNumbersDialog(Context context, String title, String[] numbers, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(numbers, listener);
		builder.create().show();
	}


	/**
	 * registers the receivers and asks the network handler to open the sip manager
	 */
	public static boolean register() {
		Log.i("Sip trigering register");

		// Both receiver registrations are idempotent, so repeated register calls do not stack
		// receivers.
		registerConnectionReceiver();
		registerScreenStateReceiver();

        // A scheduled retry is cancelled because an open is about to be queued immediately.
        cancelRegistrationScheduler();

        sNetHandler.register(false);

        // Always true; the actual outcome arrives later through the SIP listener.
        return true;
	}

    private static void cancelRegistrationScheduler()
    {
        if (sRegistrationScheduler != null)
            sRegistrationScheduler.cancel();
    }

	private static void registerAfter(long withDelayMsec, boolean forced)
	{
        if(sRegistrationScheduler != null)
		    sRegistrationScheduler.registerAfter(withDelayMsec, forced);
	}

	/**
	 * starts sip manager open procedure for a push notification
	 */
	public static boolean registerFromPushNotification()
	{
		// Only the connection receiver is hooked here; the screen receiver and the scheduler are
		// left as they are.
		registerConnectionReceiver();
        
        sNetHandler.register(true);
        
        return true;
	}
	
	static private ConnectionReceiver sConnectionReceiver;

	/**
	 * registers receiver if not yet registered
	 */
	synchronized private static void registerConnectionReceiver() {
		try
		{
			if (sConnectionReceiver == null)
			{
				Log.d("VippieApplication connection receiver registering");
				sConnectionReceiver = new ConnectionReceiver(getContext());
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				sContext.registerReceiver(sConnectionReceiver, filter);
				Log.d("VippieApplication connection receiver registered");
			}
		}
		catch (Exception ex)
		{
			// Reset on failure, so the next call tries again instead of treating a half-built
			// receiver as registered.
			sConnectionReceiver = null;
			Log.w("VippieApplication error registering connection receiver: " + ex);
		}
	}

	/**
	 * unregisters receiver if it was registered
	 */
	synchronized private static void unregisterConnectionReceiver() {
		try
		{
			if (sConnectionReceiver != null)
			{
				sContext.unregisterReceiver(sConnectionReceiver);
				Log.d("VippieApplication connection receiver unregistered");
			}
		}
		catch (Exception ex)
		{
			Log.w("VippieApplication error unregistering connection receiver: " + ex);
		}
		// Cleared even when unregistering throws, so the next registerConnectionReceiver call
		// builds a new receiver.
		sConnectionReceiver = null;
	}
	
	/**
	 * Remembers the last active network and local IPv4 address, and turns connectivity broadcasts
	 * into NetHandler messages.
	 */
	public static class ConnectionReceiver extends BroadcastReceiver
	{
		private NetworkInfo mPreviousNetworkInfo;
		private String mPreviousLocalIpAddress;
		
		public ConnectionReceiver(Context context)
		{
			// The snapshot is taken at construction, so the first broadcast is compared with the
			// state at registration time rather than with null.
			setUpConnectionReceiver(context);
		}
		
		/**
		 * called once, when the receiver is created
		 */
		private void setUpConnectionReceiver(Context context)
		{
			ConnectivityManager cm = (ConnectivityManager) 
					  context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			mPreviousNetworkInfo = cm.getActiveNetworkInfo();
			mPreviousLocalIpAddress = getLocalIpAddress();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); 
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			ConnectivityManager cm = (ConnectivityManager) 
				  context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
			NetworkInfo otherNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            String currentLocalIpAddress = getLocalIpAddress();

			Log.i("ConnectionReceiver: noConnectivity=" + noConnectivity);

			Log.i("ConnectionReceiver: currentNetworkInfo=" + reason);
			Log.i("ConnectionReceiver: isFailover=" + isFailover);
			Log.i("ConnectionReceiver: currentNetworkInfo=" + currentNetworkInfo);

			Log.i("ConnectionReceiver: currentNetworkInfo=" + currentLocalIpAddress);

			Log.i("ConnectionReceiver: previousNetworkInfo=" + mPreviousNetworkInfo);
			Log.i("ConnectionReceiver: previousNetworkInfo=" + mPreviousLocalIpAddress);

			Log.i("ConnectionReceiver: otherNetworkInfo=" + otherNetworkInfo);
			try {

				// Outcomes: when connected with the app running, a network-change message is
				// queued if hasNetworkChanged says so, then a delayed register. When connected
				// with the app not running, nothing happens. Any other state, including no active
				// network, queues a network-change message.
				if (currentNetworkInfo != null) {
					if (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {

						boolean appRunning = isApplicationRunning();
						Log.d("Connection established appRunning: " + appRunning);

						if (appRunning) {
							boolean networkChanged = hasNetworkChanged(currentNetworkInfo, currentLocalIpAddress);

							Log.i("ConnectionReceiver: hasNetworkChanged=" + networkChanged);

							if (networkChanged) {
								networkChanged();
							}

							// Must come after networkChanged, which removes pending MSG_REGISTER
							// messages; in the other order this delayed register would be
							// cancelled.
							registerDelayed();
						}
					} else {
						networkChanged();
					}
				} else {
					networkChanged();
				}
			} catch (Exception ex) {
				Log.w("Error while handling connectivity state change: " + ex);
			}

			// Updated after every broadcast, even when handling threw, so the next comparison
			// starts from the newest state.
			mPreviousNetworkInfo = currentNetworkInfo;
			mPreviousLocalIpAddress = currentLocalIpAddress;
		}
		
		/**
		 * Checks in order: no previous info counts as a change, no current info does not, and a
		 * different network type does. On the same type, any difference in the local IPv4 address
		 * counts, including null. Example: on the same type, a previous IP of null and a non-null
		 * current IP give true; both null give false.
		 */
		boolean hasNetworkChanged(NetworkInfo currentNetworkInfo, String currentLocalIpAddress)
		{
			if (mPreviousNetworkInfo == null)
				return true;
			
			if (currentNetworkInfo == null)
				return false;
			
			if (mPreviousNetworkInfo.getType() != currentNetworkInfo.getType())
				return true;
			
			if (mPreviousNetworkInfo.getType() == currentNetworkInfo.getType()
					&& (currentLocalIpAddress == null ? mPreviousLocalIpAddress != null
							: !currentLocalIpAddress.equals(mPreviousLocalIpAddress)))
				return true;
			
			return false;
		}

		/**
		 * Returns the first non-loopback address, in interface enumeration order, whose text is a
		 * dotted IPv4 quad with each part from 0 to 255; IPv6 addresses are skipped. Returns null
		 * when none is found or the enumeration throws.
		 */
		public static String getLocalIpAddress()
		{
			try
			{
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface nif = en.nextElement();

					for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
						InetAddress inetAddress = enumIpAddr.nextElement();

						if (!inetAddress.isLoopbackAddress())
						{
							String ipAddress = inetAddress.getHostAddress();

							// IPv4 addresses only
							if (ipAddress.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b"))
								return ipAddress;
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(ex.toString());
			}
			return null;
		}
	}
	
	/**
	 * Runs on the NetHandler looper. The servers are initialised and the listener is attached
	 * before open, so callbacks raised by open reach sSipManagerListener; it is synchronized on
	 * the class, like registerBlocking.
	 */
	synchronized static private void openSipManagerBlocking(boolean startedFromPushNotification)
	{
		ISipManager manager = null;
		Log.d("Handling sipManager open...");
		try
		{
			manager = VippieApplication.getSipManager();
            SipServersManager.getInstance().init(startedFromPushNotification);
			manager.registerListener(sSipManagerListener);
			manager.open(startedFromPushNotification);
		}
		catch (ISipManager.SipManagerException e)
		{
			Log.w("Opening sip manager error: " + e);
		}
	}
	
	/**
	 * release all network resources
	 */
	static private void handleSipManagerClose()
	{
		// Runs on the NetHandler looper or, when called through exitApp, on the caller's thread;
		// closes the manager first and then detaches the listener.
		Log.v("Handling sipManger close...");
        ISipManager m =  getSipManager();
        m.close();
        m.unregisterListener(sSipManagerListener);
	}
	
	/**
	 * Registers only if the user name, password and SIP server are non-empty and the port is
	 * positive; whitespace-only strings count as provided here. Failures are logged, not thrown.
	 */
	synchronized static private void registerBlocking()
	{
		Log.d("Handling sipManager registration...");

		AndroidSettings settings = VippieApplication.getSettings();
		String userName = settings.getUserName();
		String password = settings.getPassword();
		String sipServer = settings.getSipServer();
		int sipPort = settings.getSipPort();
		
		boolean userNameProvided = !isNullOrEmpty(userName);
		boolean passwordProvided = !isNullOrEmpty(password);
		boolean proxyProvided = !isNullOrEmpty(sipServer);
		boolean portProvided = isPortCorrect(sipPort);
		
		if (userNameProvided && passwordProvided && proxyProvided && portProvided)
		{
			Log.v(String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration proceed", 
					userNameProvided, passwordProvided, proxyProvided, portProvided));

			try
			{
				if (getSipManager() != null) {
                    getSipManager().register();
                }
			}
			catch (ISipManager.SipManagerException e)
			{
                Log.w("Error while registering", e);
			}
		} else {
			Log.v(String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration aborted", 
					userNameProvided, passwordProvided, proxyProvided, portProvided));
        }
    }
	
	/**
	 * Asynchronous: the unregister runs on the NetHandler looper.
	 */
	static public void unregister()
	{
		sNetHandler.unregister();
	}
	
	static public void networkChanged()
	{
        sNetHandler.networkChanged();
	}

	public static void registerDelayed()
	{
		sNetHandler.registerDelayed();
	}

	/**
	 * Any positive value passes; 0 and negatives fail.
	 */
	private static final boolean isPortCorrect(int port)
	{
		return port > 0;
	}

	/**
	 * Non-null while a registration error dialog is showing; showRegistrationErrorMessage uses it
	 * to keep to one dialog.
	 */
	static private AlertDialog sAlertDialog;
	
	/**
	 * At most one dialog at a time. The reference is cleared by either button, on cancel, or when
	 * showing fails. 403 maps to the authentication message, 408 and 502 to the server message, anything
	 * else to the unknown-error message.
	 */
	public static void showRegistrationErrorMessage(final Context context, final int statusCode)
	{
		if (sAlertDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.regstate_error_title);
			// A starting value only; the switch below assigns the final id on every path.
			int messageId = R.string.regstate_unknown_error;
			switch (statusCode)
			{
				case 403:
					messageId = R.string.regstate_authentification_error;
					break;
				case 408:
				case 502:
					messageId = R.string.regstate_server_error;
					break;
				default:
					messageId = R.string.regstate_unknown_error;
			}
			builder.setMessage(messageId);
			builder.setNeutralButton(R.string.regstate_ok_button, new DialogInterface.OnClickListener()
			{				
				public void onClick(DialogInterface dialog, int which)
				{
					sAlertDialog = null;
				}
			});
			builder.setPositiveButton(R.string.regstate_settings_button, new DialogInterface.OnClickListener()
			{				
				public void onClick(DialogInterface dialog, int which)
				{
					sAlertDialog = null;
					context.startActivity(new Intent(context, SettingsActivity.class));
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// The identity check stops a late cancel from an older dialog from clearing
					// the reference to a newer one.
					if (sAlertDialog == dialog)
						sAlertDialog = null;
				}
			});
			try
			{
				sAlertDialog = builder.create();
				sAlertDialog.show();
			}
			catch (Exception ex)
			{
				// Cleared when create or show throws, so a later call can try again.
				sAlertDialog = null;
				Log.w("Error while displaying registration alert dialog: " + ex);
			}
		}
	}
	
	public static void cancelRegistrationErrorMessage()
	{
		if (sAlertDialog != null)
		{
			try
			{
				// cancel fires the onCancel listener, which also clears the reference; the
				// explicit reset below covers the exception path.
				sAlertDialog.cancel();
			}
			catch (IllegalArgumentException ex)
			{
				Log.d("Alert dialog was canceled before");
			}
			sAlertDialog = null;
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first initialises this class. Toasts and foreground changes from any thread are posted
	 * here.
	 */
	protected static class ApplicationHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SHOW_TOAST:
			{
				String text = (String) msg.obj;
				Toast.makeText(sContext, text, Toast.LENGTH_LONG).show();
				break;
			}
			case MSG_SHOW_TOAST_RES:
			{
				int resId = msg.arg1;
				// Varargs from showToast(int, Object...) arrive as an array, which is empty when
				// no arguments were given and null only when a caller passes null explicitly.
				Object[] params = (Object[]) msg.obj;
				String text;
				if (params != null)
					 text = sContext.getString(resId, params);
				else
					 text = sContext.getString(resId);
				
				Toast.makeText(sContext, text, Toast.LENGTH_LONG).show();
				break;
			}
			case MSG_APP_STATUS:
			{
				Boolean inForeground = (Boolean) msg.obj;
				// Unboxes inForeground. An unchanged value is skipped, so repeated delayed
				// requests for the same state notify nobody.
				if (sForeground != inForeground)
				{
					sForeground = inForeground;
					notifyApplicationForeground(inForeground);
					// The services are started only when the app is not marked running.
					if(!isApplicationRunning())
					{
						EventsService.startService(sContext);
						NotificationService.startService(sContext);
					}

					Log.v(String.format("Application set foreground: %b", inForeground));
				}
				else
				{
					Log.v(String.format("Application set foreground skipped, app is in foreground: %b", inForeground));
				}
				break;
			}
			}
		}
	};
	protected static ApplicationHandler sHandler = new ApplicationHandler();

	/**
	 * Callable from any thread; the toast appears when sHandler handles the message.
	 */
	public static void showToast(String text)
	{
		Message msg = sHandler.obtainMessage(MSG_SHOW_TOAST, text);
		sHandler.sendMessage(msg);
	}

	public static void showToast(int resId, Object... args)
	{
		Message msg = sHandler.obtainMessage(MSG_SHOW_TOAST_RES, resId, 0, args);
		sHandler.sendMessage(msg);
	}

	public static void exitApp() {
		
		exitApp(false);
	}

	/**
	 * Shutdown order: receivers off; the hello and running flags cleared, so broadcasts and
	 * scheduled retries stop registering; service executor closed; SIP manager closed on the
	 * calling thread. Then all activities are asked to finish, and finally deinit runs, which may
	 * relaunch the app.
	 */
	public static void exitApp(boolean restart) {
		Log.d("VippieApplication.Application exit");

		unregisterConnectionReceiver();

		unregisterScreenStateReceiver();

		setHelloCheck(false);
		setApplicationRunning(false);

		ServiceExecutorProvider.getServiceExecutor().close();
		
		// Runs synchronously here rather than through NetHandler, so the manager is closed before
		// the activities are told to finish.
		releaseAllNetworkServicesBlocking();
		
		closeAllActivities();
		
		VippieApplication.deinit();
	}
	
	
	
	public static void closeAllActivities() {
		Log.d("Closing all activities");
		// Broadcasts the app's finish action; what follows depends on the receivers registered for
		// it.
		Intent mInternalIntent = new Intent("unique.packagename.FINISH");
		sContext.sendBroadcast(mInternalIntent);
	}
	/**
	 * release all known network services asynchronously
	 */
	static public void releaseAllNetworkServices() {
		
		// Asynchronous counterpart of releaseAllNetworkServicesBlocking; the close runs on the
		// NetHandler looper.
		sNetHandler.releaseAllNetworkServices();
	}
	
	static private void releaseAllNetworkServicesBlocking() {
		
		handleSipManagerClose();
	}
	
	/**
	 * Guarded by the class lock through its setter and getter; registerIfPossible and
	 * ConnectionReceiver skip registration while it is false.
	 */
	static private boolean sRunning;
	
	static public synchronized void setApplicationRunning(boolean running)
	{
		sRunning = running;
	}
	
	static public synchronized boolean isApplicationRunning()
	{
		return sRunning;
	}
	
    /**
     * Shared list of message IDs. add and remove are synchronized, duplicates are kept, and remove
     * deletes only the first match.
     */
    private static ArrayList<String> sLastRecievedMessageIDs = new ArrayList<String>();

    public static void setCallVoip(boolean b) {
        mCallVoip = b;
    }

    public static void setCallThruNumber(String string) {
        mCallThruNumber = string;
    }

    public static String getAppVersion() {
        // Stays an empty string if the lookup fails.
        String versionName = "";
        try {
            Context context = getContext();
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(e);
        }
        return versionName;
    }

    public static void setHelloCheck(boolean helloChecked) {

        if (helloChecked) {
            mHelloChecked = true;
        } else {
            mHelloChecked = false;
        }
    }

    public static boolean wasHelloChecked() {
        return mHelloChecked;
    }

    public static void registerPushNotificationService() {
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }

    public static void unregisterPushNotificationService() {
        CloudMessagingUtil.sendCloudTokenToAPIServer(false);
    }

	/**
	 * Both messages go to the NetHandler queue in order, so the release is handled before the new
	 * open; register also re-hooks the receivers on this thread.
	 */
	static public void restartSipManager() {        
        releaseAllNetworkServices();
        register();
	}
	
	/**
	 * Returns the shared list itself, not a copy, so callers read and change the live contents
	 * without the lock.
	 */
	static public ArrayList<String> getLastRecievedMessageIDs() {
        return sLastRecievedMessageIDs;
    }
	
    synchronized static public void addLastRecievedMessageID(String msgId) {

        sLastRecievedMessageIDs.add(msgId);
    }
    
    synchronized static public void removeLastRecievedMessageID(String msgId) {

        sLastRecievedMessageIDs.remove(msgId);
    }

	private static boolean sForeground;
	private static boolean sScreenOn;
	
	public static boolean isApplicationInForeground()
	{
		return sForeground;
	}
	
	/**
	 * Looks only at the top task: true when its top activity belongs to another package, false
	 * when it belongs to ours or no task is returned.
	 */
	public static boolean isApplicationBroughtToBackground()
	{
		ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty())
        {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(sContext.getPackageName()))
                return true;
        }
        return false;
	}
	
	/**
	 * sets application foreground or background delayed. Cancels pending set foreground action and schedules a new one 
	 */
	public static void setApplicationForeground(boolean inForeground)
	{
		// Screen-on is set immediately when coming forward, so
		// checkFullApplicationForegroundCondition sees it on the next screen event.
		if (inForeground)
		{
		    sScreenOn = true;
		}
		
		// Removing the pending message first means only the last call within MSG_DELAY takes
		// effect. Calls of false then true within 3 s deliver only true.
		sHandler.removeMessages(MSG_APP_STATUS);
        Message msg = sHandler.obtainMessage(MSG_APP_STATUS);
        msg.obj = Boolean.valueOf(inForeground);
        sHandler.sendMessageDelayed(msg, MSG_DELAY);

        Log.v(String.format("Application set foreground scheduled: %b", inForeground));
	}

	/**
	 * called on screen state changes.
     * Unlike {@link #setApplicationForeground(boolean)} this method does not schedule changes but applies them
	 */
    public static void updateApplicationForeground()
    {
        // Combines the stored foreground state with the screen flag. Screen off sets sForeground
        // to false, and USER_PRESENT alone cannot raise it again, because false AND true is false.
        // It comes back through setApplicationForeground(true).
        boolean appViewerInForeground= checkFullApplicationForegroundCondition(sForeground);

        Log.v(String.format("VippieApplication update foreground:%b prevForeground:%b", appViewerInForeground, sForeground));

        if (sForeground != appViewerInForeground)
        {
            sForeground = appViewerInForeground;
            notifyApplicationForeground(appViewerInForeground);
        }
    }

    private static boolean checkFullApplicationForegroundCondition(boolean appViewerInForeground)
    {
        boolean res = appViewerInForeground && sScreenOn;

        Log.v(String.format("VippieApplication check foreground:%b (baseForegroundState:%b screenOn:%b)", res, appViewerInForeground, sScreenOn));

        return res;
    }

	/**
	 * Coming forward queues a registration; the single listener, if set, is told about changes in
	 * both directions.
	 */
	private static void notifyApplicationForeground(boolean inForeground)
	{
		if (inForeground)
		{
			register();
		}
		
		if (sForegroundListener != null)
		{
			sForegroundListener.onApplicationInForeground(inForeground);
		}
	}

	/**
	 * Replaces any previous listener; passing null removes it.
	 */
	public static void setApplicationForegroundListener(ApplicationForegroundListener listener)
	{
		sForegroundListener = listener;
	}
	
	public interface ApplicationForegroundListener
	{
		void onApplicationInForeground(boolean inForeground);
	}
	
	private static boolean sScreenStateReceiverRegistered;

	/**
	 * Screen broadcasts are registered at runtime here, and the flag keeps repeated calls from
	 * registering twice. On failure the flag stays false, so a later call retries.
	 */
	synchronized private static void registerScreenStateReceiver()
	{
		if (sScreenStateReceiverRegistered)
			return;
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
		
		try
		{
			sContext.registerReceiver(screenStateReceiver, screenStateFilter);
			sScreenStateReceiverRegistered = true;
		}
		catch (Exception ex)
		{
			Log.w("VippieApplication error registering screen state receiver: " + ex);
		}
	}
	
	/**
	 * Tries to unregister even when nothing is registered; any exception is logged, and the flag
	 * is cleared either way.
	 */
	synchronized private static void unregisterScreenStateReceiver()
	{
		try
		{
			sContext.unregisterReceiver(screenStateReceiver);
		}
		catch (Exception ex)
		{
			Log.w("VippieApplication error unregistering screen state receiver: " + ex);
		}
		sScreenStateReceiverRegistered = false;
	}
	
	/**
	 * Handling is posted to sHandler so screen updates run in arrival order, on the same thread as
	 * the foreground messages. Failures to post are ignored.
	 */
	private static BroadcastReceiver screenStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			try
			{
				sHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// SCREEN_ON is received but changes nothing; only SCREEN_OFF and
						// USER_PRESENT, the unlock, update sScreenOn.
						String action = intent.getAction();
						if (Intent.ACTION_SCREEN_OFF.equals(action))
						{
							sScreenOn = false;
							updateApplicationForeground();
						}
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            sScreenOn = true;
                            updateApplicationForeground();
                        }
					}
				});
			}
			catch (Exception e)
			{
				
			}
		}
	};
	
	/**
	 * Links SIP manager events back to registration: readiness leads to a queued register, and
	 * results drive the retry plan.
	 */
	private static class VippieSipManagerListener implements ISipManager.SipManagerListener
	{
		@Override
		public void onOpen(ISipManager manager)
		{
			Log.i("SipManager.onOpen");
		}

		@Override
		public void onReady(ISipManager manager)
		{
			Log.d("VippieApplication sipManager ready");
			if (isRegisterPossible())
			{
				// Once sip manager ready we start to handle registration process
				
				Log.d("VippieApplication handleSipManagerRegister");
				
	            // Queues MSG_REGISTER, which registerBlocking handles on the NetHandler looper.
	            sNetHandler.register();
			}
		}

		@Override
		public void onClose(ISipManager manager)
		{
			Log.w("SipManager.onClose");
		}

		@Override
		public void onAccounts(ISipManager manager)
		{
		}

		@Override
		public void onRegistrationStarted(ISipManager manager) 
		{
			Log.v("SipManager.onRegistrationStarted()");
		}

		@Override
		public void onRegistrationResult(ISipManager manager, int statusCode, int extraCode, String reason)
		{
			// Success resets the failure count, stops any scheduled retry and closes any error
			// dialog.
			switch (statusCode)
			{
				case 200:
				{
					mInvalidRegistrationAttempts = 0;
					
					cancelRegistrationScheduler();
					
					cancelRegistrationErrorMessage();
					break;
				}
			}
			
			// Status 0 is ignored entirely. Any other non-200 code either schedules a retry or,
			// when auto-reregister is off or there is no network, cancels any pending retry.
			if (statusCode != 200 && statusCode != 0)
			{
				// Registration error occurs, make a plan for future actions
				
				boolean internetConnectionAvailable = VippieApplication.internetConnectionAvailable();
				
				Log.d(String.format("AutoReregister enabled: %b internet: %b invalidRegAttempts: %d", mAutoReregisterEnabled, internetConnectionAvailable, VippieApplication.mInvalidRegistrationAttempts));
				
				if (mAutoReregisterEnabled && internetConnectionAvailable)
				{
					autoReregister();
				}
				else
				{
					if (sRegistrationScheduler != null)
					    sRegistrationScheduler.cancel();
				}
			}
		}
		
		/**
		 * Example: failures 1 to 5 retry after 5000 ms, and the sixth and later after 30000 ms,
		 * until a 200 resets the count.
		 */
		private void autoReregister()
		{
			int delay;
			
			mInvalidRegistrationAttempts++;
			
			if (mInvalidRegistrationAttempts <= MAX_INVALID_REGISTRATION_ATTEMPTS)
				delay = SHORT_REREGISTER_DELAY;
			else
				delay = LONG_REREGISTER_DELAY;

			Log.d("Next registration attempt after: " + delay);

			cancelRegistrationScheduler();
			registerAfter(delay, false);
		}
	}

    protected static final VippieSipManagerListener sSipManagerListener = new VippieSipManagerListener();
    private static boolean mAutoReregisterEnabled = false;

    /**
     * onCreate turns this on; turning it off also cancels a scheduled retry.
     */
    static public void setAutoReregisterEnabled(boolean enabled) {
    	Log.v("Auto reregister set to : " + enabled);
    	mAutoReregisterEnabled = enabled;
    	
    	if (!enabled && sRegistrationScheduler != null)
    		cancelRegistrationScheduler();
    }

    /**
     * True only when an active network is CONNECTED, isConnected and isAvailable at once; no
     * active network, no service or any exception gives false.
     */
    public static boolean internetConnectionAvailable() {
    	boolean res = false;

    	try
    	{
	        ConnectivityManager conMan = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (conMan != null)
	        {
		        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		        
		        if (netInfo != null)
		        {
		            NetworkInfo.State state = netInfo.getState();
		            boolean connected = netInfo.isConnected();		            
		            boolean available = netInfo.isAvailable();
		            Log.d(String.format("Internet connection state: %s connected: %b available: %b", state, connected, available));
		            if (state == NetworkInfo.State.CONNECTED && connected && available)
		            {
		            	res = true; 
		            }
		        }
	        }
    	}
    	catch (Exception ex)
    	{
    		Log.w("Error while checking internet connection availability: " + ex);
    	}
    	return res;
    }

    /**
     * Has no null check on the service and no try block, unlike the methods around it; a missing
     * active network gives false.
     */
    public static boolean isMobileConnectionActive()
    {
        ConnectivityManager conMan = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected() && ConnectivityManager.TYPE_MOBILE == netInfo.getType());
    }

	public static boolean isWifiConectionActive()
	{
		try {
			ConnectivityManager conMan = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();

			// A null active network throws here, and the catch turns that into false.
			return ConnectivityManager.TYPE_WIFI == netInfo.getType();
		} catch(Exception e) {
			Log.w("Error while checking internet connection availability: " + e);
		}
		return false;
	}

    private static AssetManager assetManager;

    /**
     * Cached after the first call.
     */
    public static AssetManager getAssetsManager() {
        if (assetManager == null) {
            assetManager = sContext.getAssets();
        }
        return assetManager;
    }

    private static IWebApiServersProvider mWAServersProvider;

    public static IWebApiServersProvider getWAServersProvider() {
        if (mWAServersProvider == null) {
            mWAServersProvider = new WebApiServersProvider();
        }
        return mWAServersProvider;
    }

	/**
	 * Looks up an array resource id by name in this package; getIdentifier returns 0 when no such
	 * resource exists.
	 */
	private static int getArrayId(Context context, String key) {
		return context.getResources()
				.getIdentifier(key, "array", context.getPackageName());
	}


	/**
	 * Resets settings to defaults, commits them and writes them to the default shared preferences.
	 * It then wipes the user profile, the database, the content-provider data, the SIP server list
	 * and the saved sign-up states.
	 */
	public static void clearData(Context context)
	{
		AndroidSettings settings = getSettings();
		SettingsEditor editor = settings.getEditor();

		editor.resetToDefaults();
		editor.commit();
		editor.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context));

		UserProfileProvider.clearAllData();
		VippieDatabase.clearData();
		DataProviderHelper.clearAllData(context);
		clearServers();
		clearRegistrationStates(context);
	}

	private static void clearServers()
	{
		SipServersManager.getInstance().clearServersList();
	}

	private static void clearRegistrationStates(Context context)
	{
		// The handler is opened with the fixed id "-1" only to clear its saved states, and closed
		// afterwards.
		SignUpByNumberHandler handler = new SignUpByNumberHandler(context);
		handler.open("-1");
		handler.clearSavedStates();
		handler.close();
	}
}
