package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

/**
 * Just a status and the time it was set.
 */
public class RlmiSinglePresenceInfo extends PresenceInfo {
	public RlmiSinglePresenceInfo(int status, long timestamp) {
		super(null, status, null, 0L, timestamp);
	}
}
