package unique.packagename.service;

/**
 * Hands out the one service executor of the process, made by the factory set at start-up
 * (VippieApplication.onCreate).
 */
public final class ServiceExecutorProvider {

	private static ServiceExecutorFactory sFactory;
	private static IServiceExecutor sExecutor;

	private ServiceExecutorProvider() {
	}

	public static synchronized void setFactory(ServiceExecutorFactory factory) {
		sFactory = factory;
		sExecutor = null;
	}

	public static synchronized IServiceExecutor getServiceExecutor() {
		if (sExecutor == null) {
			sExecutor = sFactory.createServiceExecutor();
		}
		return sExecutor;
	}
}
