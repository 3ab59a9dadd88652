/*
 * Holds the broadcast action names and intent extra keys as plain string constants, with no
 * behaviour of their own. SipService uses INTENT_SERVICE_INITED and INTENT_SERVICE_ALREADY_INITED
 * to announce the result of init. Whoever sends or receives any of these must use the same
 * constant, because intent actions and extra keys match only as exact, case-sensitive strings.
 */
package unique.packagename.service;

public class SipServiceCallbacks
{
	public static final String INTENT_MWI = "com.ccphone.pbx.MWI";

	public static final String INTENT_REGSTATE_CHANGED = "com.ccphone.pbx.REGSTATE_CHANGED";
	public static final String INTENT_CALLSTATE_CHANGED = "com.ccphone.pbx.CALLSTATE_CHANGED";
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.ccphone.pbx.MEDIASTATE_CHANGED";
	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.ccphone.pbx.VIDEOMODE_CHANGED";
	public static final String INTENT_SIP_INFO_MSG = "com.ccphone.pbx.SIP_INFO_MSG";
	public static final String INTENT_SIP_PRESENCE = "com.ccphone.pbx.SIP_PRESENCE";
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.ccphone.pbx.SIP_PRESENCE_NOTIFY";
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.ccphone.pbx.SIP_PRESENCE_SUBSCRIPTION_REQUEST";

	public static final String INTENT_SIP_ACCOUNTS_MSG = "com.ccphone.pbx.SIP_ACOUNTS_MSG";
	public static final String INTENT_REMOTE_VIDEO_OFFER = "com.ccphone.pbx.INTENT_REMOTE_VIDEO_OFFER";

	/**
	 * Broadcast by SipService.notifyServiceReady: the first after a fresh stack init, the second
	 * when INIT ran on a stack that was already inited.
	 */
	public static final String INTENT_SERVICE_INITED = "com.ccphone.pbx.SERVICE_INITED";
	public static final String INTENT_SERVICE_ALREADY_INITED = "com.ccphone.pbx.SERVICE_ALREADY_INITED";

	/**
	 * Each extra key is the same string as its constant's name, so the key alone says which
	 * constant put it there.
	 */
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";

	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";

	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";
	public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";
}
