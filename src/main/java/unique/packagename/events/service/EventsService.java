/*
 * Runs a background worker that dispatches events marked dirty to the factory matching their type
 * and subtype. Changes to the events data URI and network reconnects both post a delayed process
 * message to a handler thread. A new trigger cancels the pending message, so bursts of changes
 * collapse into one pass. A pass runs only while an internet connection is active; it queries all
 * due dirty rows and dispatches each one in turn on that thread.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Date;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsService extends Service {

	static final String TAG = "EventsService";
	
	private static final int MSG_PROCESS_EVENT = 1;
	/**
	 * Milliseconds between the last trigger and the pass it schedules.
	 */
	private static final int MSG_PROCESS_EVENT_DELAY = 500;
	
	private OnDataChangedObserver mObserver;
	private ServiceHandler mServiceHandler;
	private NetworkConnectionMonitor mNetworkConnectionMonitor;
	
	/**
	 * Only a change to active schedules a pass; losing the connection needs no action, because
	 * handleMessage skips work while offline.
	 */
	private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {
		
		@Override
		public void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean active, Context context) {
			if (active) {
				postProcessingEvents();
			}
		}
	};
	
	public static void startService(Context context) {
		context.startService(new Intent(context, EventsService.class));
	}
	
	public static void stopService(Context context) {
		context.stopService(new Intent(context, EventsService.class));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The background-priority thread keeps the factories' blocking uploads and downloads off
		// the main thread.
		HandlerThread handlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		Looper serviceLooper = handlerThread.getLooper(); 
		mServiceHandler = new ServiceHandler(serviceLooper);
		// The observer gets the service handler, so its change callbacks also arrive on the worker
		// thread.
		mObserver = new OnDataChangedObserver(mServiceHandler);
		// Passing true also reports changes on descendant URIs, so an update to any single row
		// schedules a pass.
		getContentResolver().registerContentObserver(EventsContract.DataColumns.CONTENT_URI, true, mObserver);
		
		mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
		mNetworkConnectionMonitor.init();
		mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The observer is unregistered before the looper stops, so no further callbacks are posted
		// to a quitting thread.
		getContentResolver().unregisterContentObserver(mObserver);
		mNetworkConnectionMonitor.release();
		// With the monitor set to null, a process message handled after this point skips
		// processEvent.
		mNetworkConnectionMonitor = null;
		mServiceHandler.getLooper().quit();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Removing the pending message before posting a new one debounces triggers: five changes
	 * within 500 ms give one pass, 500 ms after the last change.
	 */
	private void postProcessingEvents() {
		mServiceHandler.removeMessages(MSG_PROCESS_EVENT);
		mServiceHandler.sendEmptyMessageDelayed(MSG_PROCESS_EVENT, MSG_PROCESS_EVENT_DELAY);
	}

	private void processEvent() {
		Date now = new Date();
		// Selects rows with a positive dirty flag whose process timestamp is unset or earlier than
		// now; rows stamped with a later time wait for a later pass.
		Cursor cursor = getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, 
				EventsContract.DataColumns.PROJECTION, 
				"dirty > 0 AND (process_timestamp is null OR process_timestamp < ?)",
				new String[] {Long.toString(now.getTime())},
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Columns 6 and 7 of the projection are read as type and subtype to pick the
				// factory.
				int type = cursor.getInt(6);
				int subType = cursor.getInt(7);
				IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(type, subType);
				// A row with no matching factory is not dispatched; it is logged and passed to
				// saveAndFinishProcessing.
				if (eventFactory == null) {
					EventData eventData = new EventData(cursor);
					Log.w(TAG, "cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:" + cursor.getInt(7) + " data:" + eventData);
					eventData.saveAndFinishProcessing(this);
				} else {
					EventData eventData = eventFactory.newData(cursor);
					new StringBuilder("process event:").append(eventData);
					// The event's direction picks the dispatch method. Each call runs
					// synchronously, so rows are handled one after another on the handler thread.
					if (eventData.isIncoming()) {
						eventFactory.dispatchIncomingEvent(getBaseContext(), eventData);
					} else {
						eventFactory.dispatchOutgoingEvent(getBaseContext(), eventData);
					}
				}
			}
			cursor.close();
		}
	}

	private final class OnDataChangedObserver extends ContentObserver{

		public OnDataChangedObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			postProcessingEvents();
		}
		
	}
	
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PROCESS_EVENT:
				// Without an active internet connection the message is dropped, and the network
				// listener posts a new pass when the connection returns.
				if (mNetworkConnectionMonitor != null && mNetworkConnectionMonitor.isInternetConnectionActive()) {
					processEvent();
				}
				break;
			default:
				break;
			}
		}
	}
	
}
