package unique.packagename.service.cloud;

/**
 * Told how sending the push token to the web API ended (CloudMessagingUtil).
 */
public interface CloudMessagingRegistrationListener {

	void onRegistered();

	void onUnRegistered();

	void onFailed();
}
