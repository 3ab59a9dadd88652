package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

/**
 * The outcome of a SoapRequestAsyncTask: a code and, when it succeeded, the reply object. The
 * exception of a failure is only logged by the task.
 */
public class SoapActionResponse {

	public static final int RESPONSE_CODE_OK = 0;
	public static final int RESPONSE_CODE_FAILED = 1;

	private final int mStatus;
	private final SoapObject mResponse;

	public SoapActionResponse(int status, SoapObject response, Exception exception) {
		mStatus = status;
		mResponse = response;
	}

	public int getStatus() {
		return mStatus;
	}

	public SoapObject getResponse() {
		return mResponse;
	}
}
