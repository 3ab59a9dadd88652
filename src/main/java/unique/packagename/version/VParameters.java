/*
 * Holds compile-time constants that select the app's startup, registration, server, settings,
 * premium, social and feature behaviour. Every String and primitive here is static final with a
 * constant value, so javac copies it into each class that reads it, and a changed value takes
 * effect only once those classes are recompiled. The two exceptions are the ICE server list and
 * the invite options array. Their references are final, but their contents are not.
 */
package unique.packagename.version;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class VParameters {
    // STARTUP FLOW FLAGS.
    public static final boolean LOGIN_ONLY = true;
    public static final boolean INTRO_ENABLED = false;
    public static final boolean ADMOB_ENABLED = false;
    public static final boolean CRASHLYTICS_ENABLED = true;
    public static final boolean WEB_INTRO = true;
    /** pages the intro's rates and invite offer buttons open **/
    public static final String INTRO_RATES_LINK = "https://www.app.example/rates";
    public static final String INTRO_OFFER_LINK = "https://www.app.example/offer";
    public static final boolean BONUS_ENABLED = false;
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;

    // REGISTER FLOW FLAGS.
    public static final int REGISTRATION_TYPE = 3;
    public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;
    public static final String PROVISIONING_PROVIDER = "p1";
    public static final String PROVISIONING_SERVER = "";
    public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;
    /** used to extract the activation code from SMS messages **/
    public static final String SMS_ACTIVATION_CODE_REGEX = "Your Demo Talk code is:";
    public static final String SMS_ACTIVATION_CODE_SENDER = "Demo Talk";

    // ACCESS AND WEBSERVERS
    public static final String VIPPIE_WEB_SERVER = "https://api.service.example";
    public static final String VIPPIE_AUTHORISATION = "YOUR_AUTHORISATION_HERE";
    public static final String PUSH_C2DM_GOOGLE_ACCOUNT="YOUR_PUSH_SENDER_ID";

    // SETTINGS
    public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
    public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;
    public static final boolean SHOW_FEEDBACK_MSG = false;
    /**
     * The three default preferences are int codes rather than booleans. Only the code that reads
     * them gives each value its meaning.
     */
    public static final int DEFAULT_PREFERENCE_WIFI = 0;
    public static final int DEFAULT_PREFERENCE_OFFLINE = 1;
    public static final int DEFAULT_PREFERENCE_GSM = 1;

    // PREMIUM FEATURES FLAGS
    public static final boolean FAVORITES_ENABLED = true;
    public static final boolean PLANS_ENABLED = false;
    public static final boolean TELL_FRIENDS_ENABLED = false;
    public static final boolean GOOGLE_IAP_ENABLED = false;
    public static final boolean TRANSFER_ENABLED = false;
    public static final String TRANSFER_URL = "";
    public static final boolean WEB_PAYMENTS_ENABLED = false;
    public static final String ONLINE_SHOP_URL = "https://shop.example/osand/";
    public static final String RECHARGE_URL = "https://portal.service.example/VUP/topup";
    public static final String PREFIX_ONNET = "";
    public static final String PREFIX_OFFNET = "00";
    public static final String QR_LOGIN_SERVER = "https://portal.service.example/VUP";
    public static final String REFER_URL = "";
    public static final boolean MOBILE_TOP_UP_ENABLE = false;

    // FACEBOOK
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_LINK_TO_ICON = "";
    public static final String FACEBOOK_LINK_TO_APP = "www.app.example/gv";

    // Features flags
    public static final boolean DISABLE_FREE_CALLS = false;
    public static final boolean DISABLE_FREE_MSG = false;
    public static final boolean DIDS_ENABLED = false;
    public static final boolean CALL_THROUGH_ENABLE = false;
    public static final boolean GROUP_CHAT_ENABLED = true;

    public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.provider.example/access_ani.xml";
    /**
     * Starts empty and is a mutable ArrayList. Whatever other code adds to it is shared by every
     * reader, because the list is one static instance.
     */
    public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = new ArrayList<>();
    /** list of allowed invite friends options **/
    public static final int[] INVITE_FRIENDS_OPTIONS={0,1};

    /**
     * Kept as a String, so callers that need a number must parse it.
     */
    public static final String TURN_PORT="3490";
}
