/*
 * Presence is written as a map from login to PresenceInfo and read back one login at a time.
 */
package unique.packagename.rlmi;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Keeps presence per user login.
 */
public interface IRlmiPresenceStorage {
	void release();
	PresenceInfo getPresenceInfo(String user, long version);
	void storePresenceInfo(Map<String, ? extends PresenceInfo> presenceInfoData);
}
