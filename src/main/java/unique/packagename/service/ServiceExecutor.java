/*
 * Queues requests that need the SIP service and runs them on the service's own Handler once a
 * binding delivers it. The first execute with no service triggers registration and a bind.
 * onServiceConnected stores the service and handler and drains the queue, and later execute calls
 * drain at once. A disconnect or close clears the queue, forgets the service and unbinds, so the
 * next execute binds anew.
 */
package unique.packagename.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import unique.packagename.VippieApplication;

public class ServiceExecutor implements IServiceExecutor {

	private static final String TAG = "ServiceExecutor";
	
	/**
	 * Requests wait here only while no service is known; each is removed before it is posted.
	 */
	private final Queue<ServiceRunnable> mRequests = new LinkedList<ServiceRunnable>();
	private Context mContext;
	private ServiceConnection mServiceConnection;
	private SipServiceBinder mSipServiceBinder;
	private SipService mSipService;
	private Handler mSipHandler;
	
	public ServiceExecutor(Context context) {
		mContext = context;
	}
	
	@Override
	public void execute(ServiceRunnable request) {
		mRequests.add(request);
		if (mSipService==null) {
			startService();
			connectToService();
		} else {
			handleWaitingClients();
		}
	}
	
	private synchronized void handleWaitingClients() {
		while (!mRequests.isEmpty()) {
			try {
				ServiceRunnable runnable = mRequests.poll();
				runnable.setService(mSipService);
				// A failure for one request is logged and the loop moves on to the rest.
				mSipHandler.post(runnable);
			} catch (Throwable e) {
				Log.e(TAG, "unhandled error in onServiceReady! ", e);
			}
		}
	}
	
	@Override
	public synchronized void close() {
		stopService();
		clean();
	}
	
	@Override
	public void closeIfInitOnly() {
		clean();
	}
	
	private void clean() {
		mRequests.clear();
		mSipService = null;
		disconnectFromService();
	}
	
	private void startService() {
		VippieApplication.register();
	}
	
	private void stopService() {

	}
	
	private synchronized void connectToService() {
		if (mServiceConnection==null) {
			mServiceConnection = new ServiceConnectionImpl();
			Intent service = new Intent(mContext, SipService.class);
			// The null check keeps repeated execute calls made before the connection arrives from
			// binding twice.
			mContext.bindService(service , mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void disconnectFromService() {
		if (mServiceConnection!=null) {
			if (mSipServiceBinder!=null) {
				mSipServiceBinder = null;
			}
			try {
				mContext.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "disconnection from service failed", e);
			} catch (Exception e) {
				Log.e(TAG,  "disconnection from service error",e);
			} finally {
				// Cleared even when unbind throws, so connectToService can bind again.
				mServiceConnection = null;
			}
		}
	}
	
	private class ServiceConnectionImpl implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.w(TAG,  "Service disconnected");
			synchronized (ServiceExecutor.this) {
				ServiceExecutor.this.close();
			}
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			SipServiceBinder binder = (SipServiceBinder) service;
			synchronized (ServiceExecutor.this) {
				mSipServiceBinder = binder;
				try {
					mSipService = binder.getSipService();
					mSipHandler = binder.getHandler();
					handleWaitingClients();
				} catch (IllegalStateException e) {
					Log.w(TAG,  "connected to service but the service is not running", e);
					mSipService = null;
					// Queued requests are kept. The next execute binds again, and they run once a
					// working service connects.
					disconnectFromService();
				}
			}
		}
		
	}

}
