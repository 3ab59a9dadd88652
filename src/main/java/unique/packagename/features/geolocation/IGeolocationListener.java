package unique.packagename.features.geolocation;

import android.location.Location;

/**
 * Hears the location fixes that GeolocationManager receives.
 */
public interface IGeolocationListener {

    void onLocationReceived(Location location);
}
