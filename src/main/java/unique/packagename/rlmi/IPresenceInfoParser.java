package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

/**
 * Reads the presence in one part of an RLMI NOTIFY of its content type; null when it cannot.
 */
public interface IPresenceInfoParser {
	String getContentType();
	PresenceInfo parse(RlmiNotify.Chunk chunk);
}
