package unique.packagename.service;

/**
 * Runs ServiceRunnables on SipService's thread, binding the service first when needed.
 */
public interface IServiceExecutor {

	void execute(ServiceRunnable request);

	/**
	 * Drops waiting requests, unbinds and lets the service stop.
	 */
	void close();

	/**
	 * Drops waiting requests and unbinds.
	 */
	void closeIfInitOnly();
}
