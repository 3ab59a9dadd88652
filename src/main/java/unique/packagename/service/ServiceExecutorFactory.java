/*
 * Keeps a context and builds a new ServiceExecutor from it on every call; ServiceExecutorProvider
 * keeps the one it uses.
 */
package unique.packagename.service;

import android.content.Context;

/**
 * Creates the application's service executor.
 */
public class ServiceExecutorFactory {

	private final Context mContext;

	public ServiceExecutorFactory(Context context) {
		mContext = context;
	}

	public IServiceExecutor createServiceExecutor() {
		return new ServiceExecutor(mContext);
	}
}
