package unique.packagename.rlmi;

import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.XmlUtils;

/**
 * An RLMI NOTIFY read: the application/rlmi+xml list part gives the version, whether the list is
 * complete (fullState) and a resource per contact; each resource's instance points (cid) at the
 * part holding its presence, read by the parser for that part's content type. Presences are keyed
 * by the user of the resource uri.
 */
public class RlmiPresenceInfo {

	private static final IPresenceInfoParser[] PARSERS = { new PidfPresenceInfo() };

	private final int mVersion;
	private final boolean mFullState;
	private final Map<String, PresenceInfo> mPresenceInfoMap = new HashMap<String, PresenceInfo>();

	private RlmiPresenceInfo(int version, boolean fullState) {
		mVersion = version;
		mFullState = fullState;
	}

	public static RlmiPresenceInfo parse(RlmiNotify notify) throws IOException {
		for (int i = 0; i < notify.getChunksCount(); i++) {
			RlmiNotify.Chunk chunk = notify.getChunk(i);
			if (chunk != null && chunk.getContentType().startsWith("application/rlmi+xml")) {
				return parseList(notify, chunk.getBody());
			}
		}
		throw new IOException("RLMI NOTIFY without a list part");
	}

	private static RlmiPresenceInfo parseList(RlmiNotify notify, String xml) throws IOException {
		Element list;
		try {
			list = XmlUtils.createDocument(xml).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read RLMI list: " + e);
		}
		RlmiPresenceInfo result = new RlmiPresenceInfo(Integer.parseInt(list.getAttribute("version")),
				"true".equals(list.getAttribute("fullState")));
		NodeList resources = list.getElementsByTagNameNS("*", "resource");
		for (int i = 0; i < resources.getLength(); i++) {
			Element resource = (Element) resources.item(i);
			NodeList instances = resource.getElementsByTagNameNS("*", "instance");
			for (int j = 0; j < instances.getLength(); j++) {
				RlmiNotify.Chunk chunk = notify.getChunkById(((Element) instances.item(j)).getAttribute("cid"));
				PresenceInfo info = chunk == null ? null : parseChunk(chunk);
				if (info != null) {
					result.mPresenceInfoMap.put(SipUri.parse(resource.getAttribute("uri")).getUser(), info);
				}
			}
		}
		return result;
	}

	private static PresenceInfo parseChunk(RlmiNotify.Chunk chunk) {
		for (IPresenceInfoParser parser : PARSERS) {
			if (chunk.getContentType().startsWith(parser.getContentType())) {
				return parser.parse(chunk);
			}
		}
		return null;
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean isFullState() {
		return mFullState;
	}

	public Map<String, PresenceInfo> getPresenceInfoMap() {
		return mPresenceInfoMap;
	}
}
