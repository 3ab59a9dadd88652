/*
 * Runs the SIP stack inside an Android foreground service. onCreate starts a dedicated
 * HandlerThread and a ServiceHandler on its looper, and the INIT, DEINIT and FINISH steps run as
 * messages on that thread. onStartCommand either shows a requested notification or queues INIT. A
 * DEINIT broadcast queues DEINIT after a delay; DEINIT tears the stack down and then queues FINISH
 * to stop the service. The synchronized schedule methods check the handler's pending messages so
 * that INIT, DEINIT and FINISH do not cancel or overtake one another, and the public call, account
 * and presence methods forward to the static PJSIPManager.
 */
package unique.packagename.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.ServiceForegroundController;
import unique.packagename.util.Utils;

public class SipService extends Service
{
	/**
	 * Installed as the process-wide default handler: logs every stack frame of the uncaught
	 * throwable, then hands off to whichever handler was the default before it.
	 */
	public class SipServiceUncaughtExceptionHandler implements
	Thread.UncaughtExceptionHandler
	{
		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public SipServiceUncaughtExceptionHandler(
				Thread.UncaughtExceptionHandler handler)
		{
			mDefaultHandler = handler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			if (ex != null)
			{
				StackTraceElement[] elements = ex.getStackTrace();
				if (elements != null)
				{
					for (StackTraceElement ste : elements)
					{
						// One log line per frame, e.g. "Foo:bar (Foo.java:42)"; the exception
						// message itself is not logged here.
						Log.e(String.format("%s:%s (%s:%d)",
								ste.getClassName(),
								ste.getMethodName(), ste.getFileName(),
								ste.getLineNumber()));
					}
				}
			}

			// Chaining keeps the previous default behaviour running; when there was no previous
			// handler, nothing runs after the logging.
			if (mDefaultHandler != null)
			{
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Message codes for ServiceHandler; the schedule methods test for pending ones with
	 * hasMessages before queueing.
	 */
	private final static int MSG_INIT = 1;
	private final static int MSG_DEINIT = 2;
	private final static int MSG_FINISH = 3;
	/**
	 * Extra key for the DEINIT delay in milliseconds, passed on to sendEmptyMessageDelayed.
	 */
	private final static String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";

	/**
	 * Prefixed with the class name so the action string is specific to this service.
	 */
	private static final String INTENT_ACTION_SERVICE_DEINIT = SipService.class
			.getName() + ".SERVICE_DEINIT";

	/**
	 * Start-command action that replaces the foreground notification with values from the
	 * EXTRA_NOTIFICATION_* extras instead of initialising the stack.
	 */
	private static final String ACTION_NOTIFICATION = SipService.class
			.getName() + ".SHOW_NOTIFICATION";

	private static final String EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME = "activity";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_FLAGS = "activity_flags";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_EXTRAS = "activity_extras";

	private static final String EXTRA_NOTIFICATION_TITLE = "title";
	private static final String EXTRA_NOTIFICATION_TEXT = "text";
	private static final String EXTRA_NOTIFICATION_TICKER_TEXT = "ticker_text";
	private static final String EXTRA_NOTIFICATION_ICON_RES_ID = "icon_res_id";

	// stack thread
	private HandlerThread mSipStackThread = null;
	/**
	 * Handler on mSipStackThread's looper; queued lifecycle messages and posted runnables run one
	 * at a time on that thread.
	 */
	private ServiceHandler mHandler;
	private ServiceForegroundController mForegroundController;
	private IBinder mBinder;

	/**
	 * Set when INIT is requested while a DEINIT is pending; deinit() consumes it and queues INIT
	 * after teardown, and scheduleDeinit clears it so a newer DEINIT overrides an earlier INIT.
	 */
	private boolean mInitCalledWhileDeinitScheduled;

	private BroadcastReceiver mSipServiceBroadcastReceiver;
	/**
	 * Static, so the locks are shared across service instances in the process; null means the lock
	 * was never created, failed, or was released.
	 */
	private static WifiManager.WifiLock mWifiLock;
	private static WifiManager.WifiLock mWifiLockHighPerf;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Reacts only to the DEINIT action; a missing delay extra means a delay of 0.
	 */
	private class SipServiceBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (INTENT_ACTION_SERVICE_DEINIT.equals(action))
			{
				int delay = intent.getIntExtra(
						INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, 0);
				scheduleDeinit(delay);
			}
		}
	}

	/**
	 * Builds the broadcast that SipServiceBroadcastReceiver turns into scheduleDeinit(delay); e.g.
	 * createDeinitIntent(5000) deinits about five seconds after receipt. It has effect only while
	 * the receiver is registered, which init() does and deinit() undoes.
	 */
	public static Intent createDeinitIntent(int delay)
	{
		Intent i = new Intent(INTENT_ACTION_SERVICE_DEINIT);
		i.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
		return i;
	}

	/**
	 * {@link #ACTION_NOTIFICATION} intent handler
	 */
	private void showNotificationFromIntent(Intent intent)
	{
		try
		{
			// The icon defaults to the inactive icon; the title, text and ticker may be null.
			int iconResId = intent.getIntExtra(EXTRA_NOTIFICATION_ICON_RES_ID,
					R.drawable.icon_inactive);
			String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			String tickerText = intent
					.getStringExtra(EXTRA_NOTIFICATION_TICKER_TEXT);
			// Class.forName throws if the class-name extra is missing or unknown; the catch below
			// logs it and the current notification stays as it was.
			Class<?> activityClass = Class.forName(intent
					.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME));

			int activityFlags = intent.getIntExtra(
					EXTRA_NOTIFICATION_ACTIVITY_FLAGS, 0);
			Bundle activityExtras = intent
					.getBundleExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS);

			mForegroundController.startForeground(iconResId, title, text,
					tickerText, activityClass, activityFlags, activityExtras);
		} catch (Throwable t)
		{
			Log.e("SipService show notification error: " + t, t);
		}
	}

	private void registerBroadcastReceiver()
	{
		// The guard makes repeated init() calls register only once; on failure the field is reset
		// so a later init can try again.
		if (mSipServiceBroadcastReceiver == null)
		{
			try
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction(INTENT_ACTION_SERVICE_DEINIT);

				mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
				Utils.registerAppReceiver(this, mSipServiceBroadcastReceiver, filter);

			} catch (Exception e)
			{
				Log.e("SipService error while registering receiver");
				mSipServiceBroadcastReceiver = null;
			}
		}
	}

	private void unregisterBroadcastReceiver()
	{
		if (mSipServiceBroadcastReceiver != null)
		{
			try
			{
				unregisterReceiver(mSipServiceBroadcastReceiver);
			} catch (Exception e)
			{
				Log.e("SipService error while unregistering receiver");
			}
			// Cleared even if unregistering threw, so the next registerBroadcastReceiver creates a
			// fresh receiver.
			mSipServiceBroadcastReceiver = null;
		}
	}

	/**
	 * Enters the foreground at once with the inactive icon and app name, before any stack work,
	 * then creates the stack thread and a binder that shares mHandler.
	 */
	@Override
	public synchronized void onCreate()
	{
		Log.i("SipService: onCreate pid: " + android.os.Process.myPid());
		super.onCreate();

		mForegroundController = new ServiceForegroundController(this);

		String appName = getString(R.string.app_name);
		mForegroundController.startForeground(R.drawable.icon_inactive,
				appName, "", null, TabsFragmentActivity.class, 0,
				null);

		// Runs on every onCreate, so each new instance wraps whatever default handler is current
		// at that time.
		setupUncaughtExceptionHandler();
		if (mSipStackThread == null)
		{
			mSipStackThread = new HandlerThread("SipServiceThread",
					android.os.Process.THREAD_PRIORITY_DEFAULT);
			mSipStackThread.start();
		}
		// getLooper waits until the started thread has its looper, so mHandler is usable before
		// onCreate returns.
		mHandler = new ServiceHandler(mSipStackThread.getLooper());

		mBinder = new SipServiceBinder(this, mHandler);
	}

	/**
	 * A pending FINISH is dropped so the service is not stopped right after a start request. If a
	 * DEINIT is pending, INIT is deferred through mInitCalledWhileDeinitScheduled rather than
	 * queued ahead of it, where the later DEINIT would undo it.
	 */
	private synchronized void scheduleInit()
	{

		if (mHandler.hasMessages(MSG_FINISH))
		{
			Log.d("SipService removed FINISH requests");
			mHandler.removeMessages(MSG_FINISH);
		}

		if (mHandler.hasMessages(MSG_DEINIT))
		{
			// the service will be initiated when deinit will be finished
			mInitCalledWhileDeinitScheduled = true;
			Log.d("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else
		{
			mHandler.sendEmptyMessage(MSG_INIT);
		}
	}

	/**
	 * Only one DEINIT can be pending, and a second request keeps the first one's timing:
	 * DEINIT(10000) followed by DEINIT(0) still waits the full ten seconds.
	 */
	private synchronized void scheduleDeinit(int delay)
	{
		Log.d("SipService scheduling DEINIT - delay:" + delay);
		mInitCalledWhileDeinitScheduled = false;
		if (!mHandler.hasMessages(MSG_DEINIT))
		{
			mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
			Log.d("SipService scheduled DEINIT");
		} else
		{
			Log.e("SipService DEINIT already scheduled");
		}

	}

	/**
	 * Skips FINISH when an INIT is queued, so an init requested during teardown keeps the service
	 * alive.
	 */
	private synchronized void scheduleFinish()
	{
		Log.d("SipService scheduling FINISH");
		if (!mHandler.hasMessages(MSG_INIT))
		{
			mHandler.sendEmptyMessage(MSG_FINISH);
			Log.d("SipService scheduled finish");
		} else
		{
			Log.d("SipService FINISH not scheduled because of pending INIT");
		}
	}

	private void setupUncaughtExceptionHandler()
	{
		Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new SipServiceUncaughtExceptionHandler(
				currentHandler));
	}

	/**
	 * Reads PJSIPManager's static state, holding the service lock like the schedule methods.
	 */
	private synchronized boolean isInited()
	{
		return PJSIPManager.isInited();
	}

	/**
	 * Runs deinit() directly on the calling thread, not through the handler; quit() then drops any
	 * lifecycle messages still queued on the stack thread.
	 */
	@Override
	public void onDestroy()
	{
		Log.v("SipService: onDestroy");
		deinit();
		unregisterBroadcastReceiver();
		// release the service when Destroy
		mForegroundController.stopForeground();
		mSipStackThread.quit();
		mSipStackThread = null;
		super.onDestroy();
		Log.v("SipService: onDestroy finished");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v("SipService: onBind: " + intent);
		// Every client gets the same binder, created in onCreate.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.v("SipService: onUnbind: " + intent);

		return super.onUnbind(intent);
	}

	/**
	 * Returns true only for ACTION_NOTIFICATION; any other action or a null intent returns false,
	 * and the caller then schedules INIT.
	 */
	private boolean handleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_NOTIFICATION.equals(action))
			{
				showNotificationFromIntent(intent);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true at the first process whose name equals the package name exactly; a null process
	 * list counts as not running.
	 */
	public static boolean isAppRunning(final Context context, final String packageName)
	{
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null)
		{
			for (final ActivityManager.RunningAppProcessInfo runningAppProcess : procInfos)
			{
				if (runningAppProcess.processName.equals(packageName))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * With START_STICKY the system may restart the service with a null intent; that restart does
	 * nothing unless a process named after the package is running, and otherwise INIT is
	 * scheduled. Exceptions are logged so a start request does not crash the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			boolean isAppRunning = isAppRunning(getApplicationContext(), getPackageName());
			Log.v("SipService: onStartCommand: " + intent);
			android.util.Log.e("TESTY", "aplikacja działa  "+isAppRunning+"  intent jest nullem "+(intent == null));
			
			if (!isAppRunning && intent == null) {
				// nothing to start when the app is not running and no intent was delivered
			} else if (!handleIntent(intent))
			{
				scheduleInit();
			}

			
		} catch (Exception e)
		{
			Log.e("SipService: onStartCommand error: " + e);
		}

		return START_STICKY;
	}

	/**
	 * Releases the wifi locks and leaves the foreground unless the register-icon setting is on.
	 * The stack is released only when PJSIPManager reports it inited, and any deferred INIT is
	 * queued last so it runs after this teardown.
	 */
	private void deinit()
	{
		try
		{
			releaseWifiLock();
			boolean keepService = VippieApplication.getSettings()
					.getRegisterIconShow();
			if (!keepService)
			{
				stopForeground(true);
			}

			Log.d("SipService deiniting...");
			if (isInited())
			{
				unregisterBroadcastReceiver();
				release();
				Log.d("SipService deinited");

			} else
			{
				Log.w("SipService deinit skipped - service not inited");
			}

			if (mInitCalledWhileDeinitScheduled)
			{
				Log.d("SipService scheduling waiting INIT");
				mInitCalledWhileDeinitScheduled = false;
				scheduleInit();
			}
		} catch (Exception e)
		{
			Log.e("SipService: Error while deiniting:" + e);
		}
	}

	/**
	 * Dispatches the three lifecycle messages on the stack thread; unknown codes are ignored.
	 */
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case MSG_INIT:
			{
				init();
				break;
			}
			case MSG_DEINIT:
			{
				// FINISH is queued only after deinit() has run, so scheduleFinish sees any INIT
				// that deinit just queued and skips stopping.
				deinit();
				scheduleFinish();
				break;
			}
			case MSG_FINISH:
			{
				Log.d("SipService stopping...");
				stopSelf();
				break;
			}
			default:
			{
				break;
			}
			}
		}
	}

	/**
	 * On the first init it takes the wifi locks, registers the DEINIT receiver, then creates and
	 * initialises PJSIPManager and sets up the account, in that order. If already inited it only
	 * makes sure an account exists. Either path ends in a readiness broadcast, but a
	 * PJSIPException skips that broadcast and is only logged.
	 */
	private void init()
	{
		// Set on every call, including the already-inited path.
		PJSIPManager.setContext(this);
		try
		{
			if (!this.isInited())
			{
				Log.v("SipService: Initializing...");

				acquireWifiLock();

				registerBroadcastReceiver();

				PJSIPManager.create();

				PJSIPManager.init(getApplicationContext());

				PJSIPManager.createOrModifyAccount();

				Log.i("SipService: Initialized");
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_INITED);
			} else
			{
				if (!PJSIPManager.isCreatedAccount())
				{
					PJSIPManager.createOrModifyAccount();
				}

				Log.w("SipService: Already inited");

				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
			}
		} catch (PJSIPException e)
		{
			Log.e(e);
		}

		Log.v("SipService: Initializing - finished");
	}

	private void notifyServiceReady(final String action)
	{
		// Posted rather than sent inline, so the broadcast goes out after the current handler
		// message has finished.
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});
	}

	private void release()
	{
		Log.v("SipService: Releasing...");
		try
		{
			PJSIPManager.release();
		} catch (PJSIPException e)
		{
			Log.e(e);
		}

		// Release errors above are logged and do not stop this step; push stays registered while
		// the push setting is enabled.
		if (!VippieApplication.getSettings().isPushNotificationEnabled())
		{
			VippieApplication.unregisterPushNotificationService();
		}

		Log.v("SipService: Releasing - finished");
	}

	/**
	 * Creates a full lock and a high-performance wifi lock, once each, kept in their static
	 * fields; a failure nulls only that lock's field so the next call tries it again.
	 */
	private synchronized void acquireWifiLock()
	{
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (mWifiLock == null)
		{
			try
			{
				Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						VippieApplication.class.getSimpleName());
				if (!mWifiLock.isHeld())
				{
					mWifiLock.acquire();

					Log.d("SipService WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e)
			{
				Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: "
						+ e);
				mWifiLock = null;
			}
		}

		if (mWifiLockHighPerf == null)
		{
			try
			{
				Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				mWifiLockHighPerf = wm.createWifiLock(
						WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						VippieApplication.class.getSimpleName());
				if (!mWifiLockHighPerf.isHeld())
				{
					mWifiLockHighPerf.acquire();

					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e)
			{
				Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
				mWifiLockHighPerf = null;
			}
		}
	}

	private synchronized void releaseWifiLock()
	{
		// A field is cleared only after its held lock is released; an existing lock that is not
		// held is left in place.
		if (mWifiLock != null)
		{
			try
			{
				if (mWifiLock.isHeld())
				{
					mWifiLock.release();
					mWifiLock = null;

					Log.d("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e)
			{
				Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: "
						+ e);
			}

		}

		if (mWifiLockHighPerf != null)
		{
			try
			{
				if (mWifiLockHighPerf.isHeld())
				{
					mWifiLockHighPerf.release();
					mWifiLockHighPerf = null;

					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e)
			{
				Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
			}
		}
	}

	/**
	 * Call-control methods run on the caller's thread; PJSIPManager errors are logged and
	 * swallowed, so the caller gets no failure signal.
	 */
	public void acceptCall(int id, boolean isVideoCall)
	{
		try
		{
			PJSIPManager.acceptCall(id, isVideoCall);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public String getCallInfo(int id)
	{
		return "";
	}

	public int makeCall(SipUri uri, boolean enableVideo, boolean isVideo)
	{
		// Stays -1 when PJSIPManager throws; otherwise holds the id that PJSIPManager returns.
		int result = -1;
		try
		{
			result = PJSIPManager.makeCall(uri, enableVideo, isVideo);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
		return result;
	}
	
	public int makeCallToParking(SipUri uri, boolean enableVideo, String parkingNumber)
	{
		int result = -1;
		try
		{
			result = PJSIPManager.makeCallToParking(uri, enableVideo, parkingNumber);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
		return result;
	}

	public void rejectCall(int id)
	{
		try
		{
			PJSIPManager.rejectCall(id);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void releaseCall(int id)
	{
		try
		{
			PJSIPManager.releaseCall(id);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void createOrModifyAccount()
	{
		// Posted to the stack thread, so it returns at once and the change runs in queue order
		// after any pending lifecycle message.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					PJSIPManager.createOrModifyAccount();
				} catch (PJSIPException e)
				{
					Log.e(e);
				}

			}
		});

	}

	public void register()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					PJSIPManager.register();
				} catch (PJSIPException e)
				{
					Log.e(e);
				}

			}
		});
	}

	public void unregister()
	{
		PJSIPManager.unregister();
	}

	public void networkChanged()
	{
		PJSIPManager.networkChanged();
	}

	public int getAccountID()
	{
		return PJSIPManager.getAccountID();
	}

	public int getRegistrationStatus()
	{
		return PJSIPManager.getRegistrationStatus();
	}

	public void sendDTMF(int callId, String digit, int duration)
	{
		try
		{
			PJSIPManager.dialDTMF(callId, digit, duration);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public boolean sendInfo(String uri, SipUri contentType, String boundary,
			String content)
	{
		// True only when PJSIPManager.sendInfo returned without a PJSIPException.
		boolean sendInfo = false;
		try
		{
			PJSIPManager.sendInfo(uri, contentType, boundary, content);
			sendInfo = true;
		} catch (PJSIPException e)
		{
			Log.e(e);
		}

		return sendInfo;
	}

	public int sendMessage(EventData message)
	{
		return PJSIPManager.sendMessage(message);
	}

	public void setCallHold(int id, boolean hold)
	{
		try
		{
			PJSIPManager.setCallHold(id, hold);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void setCallReinvite(int id)
	{
		try
		{
			PJSIPManager.setCallReinvite(id);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void addToConference(int id)
	{
		PJSIPManager.addToConference(id);
	}

	public void removeFromConference(int id)
	{
		PJSIPManager.removeFromConference(id);
	}

	public void transferCall(int id, SipUri dstUri)
	{
		try
		{
			PJSIPManager.transferCall(id, dstUri);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void transferCalls(int fromId, int toId)
	{
		try
		{
			PJSIPManager.transferCalls(fromId, toId);
		} catch (PJSIPException e)
		{
			Log.e(e);
		}
	}

	public void setCodecPriority(final String codec, final int priority,
			final int type)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Argument order differs: priority and type are passed to PJSIPManager in the
				// order codec, type, priority.
				PJSIPManager.setCodecPriority(codec, type, priority);
			}
		});
	}

	public float getMosCallQuality(int id)
	{
		return 0;
	}

	public void reloadNatTraversal()
	{
		PJSIPManager.reloadNatTraversal();
	}

	public void publishMyPresence(final int presenceStatus,
			final String statusText)
	{
		// Posted to the stack thread; the result of the publish is only logged, so the caller
		// never sees it.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int result = PJSIPManager.publishMyPresence(presenceStatus,
						statusText);
				Log.v(String.format("SipService presence published (%d) status: %d text: %s", result,
						presenceStatus, statusText));
			}
		});
	}

	public int subscribeForPresence(SipUri uri, boolean subscribeDefaultAcc)
	{
		return PJSIPManager.subscribeForPresence(uri, subscribeDefaultAcc);
	}

	public int sendPresenceSubscribeRequestResponse(String uri, boolean accept)
	{
		return PJSIPManager.sendPresenceSubscribeRequestResponse(uri, accept);
	}

	public void rlmiSubscribeToList(final String uri)
	{
		// Runs on the stack thread and only logs the status, whereas rlmiUnsubscribeFromList runs
		// on the caller's thread and returns its status.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int status = PJSIPManager.rlmiSubscribeToList(uri);
				Log.d("SipService rlmiSubscribeToList status:" + status);
			}
		});
	}

	public int rlmiUnsubscribeFromList(String uri)
	{
		return PJSIPManager.rlmiUnsubscribeFromList(uri);
	}
}
