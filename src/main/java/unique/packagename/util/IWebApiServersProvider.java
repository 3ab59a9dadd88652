package unique.packagename.util;

/**
 * The base URL of the provider's web API and the URLs of its methods.
 */
public interface IWebApiServersProvider {

	String getServer();

	void switchToNext(String newServer);

	void switchToTempProxy();

	void reset();

	/**
	 * The server URL followed by the method path, e.g. "/hello.ashx".
	 */
	String createUri(String method);
}
