package unique.packagename.service;

import android.os.Binder;
import android.os.Handler;

/**
 * What SipService hands to the clients that bind it: the service itself and the handler of its
 * SIP thread.
 */
public class SipServiceBinder extends Binder {

	private final SipService mService;
	private final Handler mHandler;

	public SipServiceBinder(SipService service, Handler handler) {
		mService = service;
		mHandler = handler;
	}

	/**
	 * Throws IllegalStateException once the service's SIP thread has ended (the service was
	 * destroyed).
	 */
	public SipService getSipService() {
		if (!mHandler.getLooper().getThread().isAlive()) {
			throw new IllegalStateException("SipService is not running");
		}
		return mService;
	}

	public Handler getHandler() {
		return mHandler;
	}
}
