package unique.packagename.service.pjsip;

/**
 * A failed call into the SIP engine. Unchecked: SipService catches it around engine calls that
 * do not declare it.
 */
public class PJSIPException extends RuntimeException {
	public PJSIPException(String message) {
		super(message);
	}
}
