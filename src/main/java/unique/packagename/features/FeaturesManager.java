/*
 * Lazily builds one instance of each feature handler behind a process-wide singleton. Every getter
 * is synchronized on that singleton, so concurrent first calls share one handler. The check-rate
 * and balance handlers stay null while VersionManager reports the feature as unsupported.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.VippieBalanceHandler;
import unique.packagename.features.checkrate.CheckRateStub;
import unique.packagename.features.checkrate.HttpCheckRate;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.ResellerHttpCheckRate;
import unique.packagename.features.checkrate.VippieHttpCheckRate;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.util.VersionManager;

/**
 * Creates each feature handler once, on first use; the VersionManager switches CHECK_RATE and
 * BALANCE pick the check-rate and balance handlers.
 */
public class FeaturesManager implements IFeaturesManager {

	private static FeaturesManager sInstance;

	private ICheckRateHandler mCheckRateHandler;
	private IBalanceHandler mBalanceHandler;
	private GeolocationManager mGeolocationManager;

	public static synchronized FeaturesManager getInstance() {
		if (sInstance == null) {
			sInstance = new FeaturesManager();
		}
		return sInstance;
	}

	@Override
	public synchronized ICheckRateHandler getCheckRateHandler() {
		// Once built, the handler is returned without checking the switches again. While the
		// feature is unsupported, each call checks again and returns null.
		if (mCheckRateHandler == null && VersionManager.isCheckRateSupported()) {
			switch (VersionManager.CHECK_RATE) {
			case VersionManager.CHECK_RATE_RESELLER:
				mCheckRateHandler = new ResellerHttpCheckRate();
				break;
			case VersionManager.CHECK_RATE_HTTP:
				mCheckRateHandler = new HttpCheckRate();
				break;
			case VersionManager.CHECK_RATE_HTTP_VIPPIE2:
				mCheckRateHandler = new VippieHttpCheckRate();
				break;
			// A CHECK_RATE value outside the three listed constants still gets a handler, the
			// CheckRateStub, rather than null.
			default:
				mCheckRateHandler = new CheckRateStub();
				break;
			}
		}
		return mCheckRateHandler;
	}

	@Override
	public synchronized IBalanceHandler getBalanceHandler() {
		// Both conditions are needed: if balance is supported but BALANCE equals BALANCE_NONE, the
		// method still returns null.
		if (mBalanceHandler == null && VersionManager.isBalanceSupported()
				&& VersionManager.BALANCE != VersionManager.BALANCE_NONE) {
			mBalanceHandler = new VippieBalanceHandler();
		}
		return mBalanceHandler;
	}

	/**
	 * Also created when GEOLOCATION is off, so release() always has a manager to release.
	 */
	@Override
	public synchronized GeolocationManager getGeolocationManager() {
		if (mGeolocationManager == null) {
			mGeolocationManager = new GeolocationManager();
		}
		return mGeolocationManager;
	}

	/**
	 * Not cached: each call builds a new PaymentsProvider with the given context.
	 */
	public PaymentsProvider getPaymentsProvider(Context context) {
		return new PaymentsProvider(context);
	}
}
