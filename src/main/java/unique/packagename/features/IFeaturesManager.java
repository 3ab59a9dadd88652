package unique.packagename.features;

import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.geolocation.GeolocationManager;

/**
 * The feature handlers this build uses, as VersionManager picks them.
 */
public interface IFeaturesManager {

	/**
	 * @return null when the build checks no rates
	 */
	ICheckRateHandler getCheckRateHandler();

	/**
	 * @return null when the build shows no balance
	 */
	IBalanceHandler getBalanceHandler();

	GeolocationManager getGeolocationManager();
}
