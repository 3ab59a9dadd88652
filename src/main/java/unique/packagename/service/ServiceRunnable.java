package unique.packagename.service;

/**
 * Work to do on SipService's thread with the service at hand.
 */
public abstract class ServiceRunnable implements Runnable {

	private SipService mService;

	public void setService(SipService service) {
		mService = service;
	}

	@Override
	public final void run() {
		run(mService);
	}

	public abstract void run(SipService service);
}
