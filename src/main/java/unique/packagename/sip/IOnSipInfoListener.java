package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

/**
 * Hears the XML of each SIP INFO notice (such as typing) and who sent it.
 */
public interface IOnSipInfoListener {
	void onSipInfo(SipUri uri, String info);
}
