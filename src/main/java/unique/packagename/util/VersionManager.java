/*
 * Holds the app's build-time configuration as static constants, plus a few helpers that read
 * device and package facts. Feature flags, prefixes, server addresses and numeric mode codes are
 * compile-time constants, and several mode fields (BALANCE, CHECK_RATE, CALLBACK,
 * REGISTRATION_TYPE, PAYMENT_PROVIDER) each pick one of the code constants declared next to them.
 * Static initializers run in textual order when the class loads: the Build-derived fields are read
 * once, PREFIXES_TO_TRUNCATE is assembled from the prefix constants, and SDF_UTC gets its time
 * zone right after it is created. The CPU description is parsed lazily on the first request and
 * then cached for the life of the process.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.version.VParameters;

public class VersionManager {
	public static final String LICENSE_PROVIDER = "vshop";
	public static final int VERSION = 0;
	public static final boolean GOOGLE_IAP_ENABLED = false;

	// DEFAULT REGION ISO CODE IN UPPER CASE
	public static final String REGION_ISO_DEFALUT = "GB"; 
	public static final boolean RATES_ISO_FROM_WA = false;

	/**
	 * Codes for VERSION, whose value 0 selects the market type.
	 */
	public static final int VERSION_MARKET = 0; // market type
	public static final int VERSION_RESELLER = 1; // reseller type

	public static boolean isMessagesSupported() {
		return true;
	}
	
	public static boolean isBalanceSupported() {
		return true;
	}

	/**
	 * Selected balance mode; the value 5 equals BALANCE_VIPPIE below.
	 */
	public static final int BALANCE = 5;
	public static final int BALANCE_NONE = 0;
	public static final int BALANCE_RESELLER = 2;
	public static final int BALANCE_HTTP = 3;
	public static final int BALANCE_PORTA = 4;
	public static final int BALANCE_VIPPIE = 5;
	
	//0 - none(disabled)
	//1 - vps
	//2 - http request to our WA
	public static final int CALLBACK = 0;
	
	/**
	 * Codes for CALLBACK, whose value 0 is CALLBACK_NONE; isCallbackSupported returns false on its
	 * own, without reading CALLBACK.
	 */
	public static final int CALLBACK_NONE = 0;
	public static final int CALLBACK_VPS = 1;
	public static final int CALLBACK_HTTP = 2;
		
	//3 - CheckRate HTTP
	//4 - CheckRate HTTP Vippie2
	public static final int CHECK_RATE = 4;
	/**
	 * CHECK_RATE's value 4 selects CHECK_RATE_HTTP_VIPPIE2.
	 */
	public static final int CHECK_RATE_NONE = 0;
	/** Check Rate login/password vps */
	public static final int CHECK_RATE_RESELLER = 2;
	/** Check Rate http request to our WA */
	public static final int CHECK_RATE_HTTP = 3;
	/** Check Rate http request Vippie2 */
	public static final int CHECK_RATE_HTTP_VIPPIE2 = 4;
	
	/**
	 * Filled lazily by getCpuInfo and null until its first call.
	 */
	private static CpuInfo sCpuInfo;
    /**
     * Parsed once at class load from the string form of the SDK level; for example "8" becomes 8.
     */
    private static int sApiLevel = Integer.parseInt(Build.VERSION.SDK);
    /**
     * Lowercased before comparing, so "Samsung" and "SAMSUNG" both match.
     */
    private static boolean sSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");
    
	public static boolean isCheckRateSupported() {
		return true;
	}
    
	public static boolean isCallbackSupported() {
		return false;
	}
    
	/**
	 * DONUT is API level 4, so this is true from level 5 upward.
	 */
	public static boolean isAndroid2() {
		return sApiLevel > Build.VERSION_CODES.DONUT;
	}
	
	/**
	 * Nexus S models count as Samsung here, matched by model name whatever the manufacturer string
	 * says.
	 */
	public static boolean isSamsung() {
	    return sSamsung || isGoogleNexusS();
	}
	
	/**
	 * Case-insensitive substring match: any model name containing "nexus s" matches, which already
	 * includes the "nexus s 4g" variant.
	 */
	private static boolean isGoogleNexusS() {
		return (Build.MODEL.toLowerCase().contains("nexus s")
				|| Build.MODEL.toLowerCase().contains("nexus s 4g"));
	}
	
	/**
	 * For example "Nexus 4" lowercases to "nexus 4" and matches; being a substring test, longer
	 * names that contain these words match too.
	 */
	public static boolean isGoogleNexusBranded() {
	    return (isGoogleNexusS()
	            || Build.MODEL.toLowerCase().contains("nexus 4")
	            || Build.MODEL.toLowerCase().contains("nexus 5")
		       );
	}
	
	/**
	 * True for any model name starting with "lg-" in any letter case, such as "LG-…".
	 */
	public static boolean isLgGxModel() {
		return Build.MODEL.toLowerCase().startsWith("lg-");
	}
	
	public static int getApiLevel(){
		return sApiLevel;
	}
	
	/**
	 * Parses /proc/cpuinfo on the first call only and caches the result; the cached object is
	 * returned even when parsing failed, in which case its fields keep the defaults 0, false and
	 * 0f.
	 */
	public static CpuInfo getCpuInfo() {
        if (sCpuInfo == null) {
            // Assigned before parsing starts, so even after an exception the cache is non-null and
            // the file is never read again.
            sCpuInfo = new CpuInfo();
            FileInputStream f = null;
            try {
                byte[] buffer = new byte[4096];
                f = new FileInputStream("/proc/cpuinfo");

                // Only what this single read returns is parsed, at most 4096 bytes, so lines
                // beyond that in a longer file are ignored; if read returns -1, the String
                // constructor throws and the outer catch logs it.
                int size = f.read(buffer);
                String cpuInfo = new String(buffer, 0, size);

                int index = cpuInfo.indexOf("ARMv");
                if (index >= 0) {
                    // Takes the one character after "ARMv" as a digit: "ARMv7" gives '7' - '0' =
                    // 7.
                    sCpuInfo.arch = cpuInfo.charAt(index+4) - '0';
                }
                // Plain substring search over the whole text, so any occurrence of "neon" sets the
                // flag.
                index = cpuInfo.indexOf("neon");
                if (index >= 0) {
                	sCpuInfo.neon = true;
                }
                index = cpuInfo.indexOf("BogoMIPS");
                if (index >= 0) {
                	try {
		                // The value lies between the first ':' after the label and the next
		                // newline: "BogoMIPS\t: 38.40\n" yields "38.40" and then 38.4f; if no
		                // newline follows, endIndex is -1, substring throws, and the inner catch
		                // logs the whole text.
		                index = cpuInfo.indexOf(":", index);
		                if (index >= 0) {
		                	int endIndex = cpuInfo.indexOf("\n", index + 1);
		                	String mips = cpuInfo.substring(index + 1, endIndex).trim();
		                	Log.v("MIPS: " + mips);
		                	sCpuInfo.mips = Float.parseFloat(mips);
		                }
                	} catch (Exception e) {
                		Log.w("Error while parsing cpu mips: " + e);
                		Log.d("*** CPU INFO ***");
                		Log.d(cpuInfo);
                		Log.d("*** CPU INFO ***");
                	}
                }
            } catch (Exception e) {
                // Any other failure, such as a missing file or an index past the end, is logged,
                // and the partly filled cache is kept.
                Log.e(e);
            } finally {
                // Closes the stream whether or not parsing succeeded; a close failure is only
                // logged.
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
            }
        }
        return sCpuInfo;
    }
	
    /**
     * Reads versionName of the app's own package through the application context; any exception is
     * logged and "" is returned instead.
     */
    public static String getAppVersion() {
    	String version = "";
    	try {
    		Context context = VippieApplication.getContext();
        	PackageManager manager = context.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        	version = info.versionName;
    	} catch (Exception e) {
    		Log.e(e);
    	}
    	return version;
    }

    /**
     * Returns the package's private data directory, or null when the package lookup fails; only
     * NameNotFoundException is caught here.
     */
    public static String getAppDir() {
      String appPackageDir = null;
      try {
        Context context = VippieApplication.getContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        ApplicationInfo applicationInfo = info.applicationInfo;
        appPackageDir = applicationInfo.dataDir;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(e);
      }
      return appPackageDir;
    }

    /**
     * Plain holder filled by getCpuInfo: arch is the digit after "ARMv", neon whether the word
     * appeared, mips the parsed BogoMIPS value.
     */
    public static class CpuInfo {
        public int arch;
        public boolean neon;
        public float mips;
    }

    /**
     * Same lookup as getAppVersion but with the caller's context, catching only
     * NameNotFoundException and returning "" in that case.
     */
    public static String getCurrentVersion(Context context) {
        String version = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Error retrieve package version: " + e);
        }
        return version;
    }
    
    public static String getPlatformVersion() {
    	return Build.VERSION.RELEASE;
    }
    
    public static String getManufacturer() {
    	return Build.MANUFACTURER;
    }
    
    public static String getModel() {
    	return Build.MODEL;
    }

	public static final boolean VIDEO = true;

	public static final boolean SMS = true;

	public static final boolean VOICEMAIL = true;

	public static final boolean VIPPIE_SEARCH = true;

	public static final boolean EMOT_ICONS = true;

	/**
	 * CHECK_RATE_URL reuses this base address.
	 */
	public static final String VIPPIE_WEB_SERVER = "https://sapi.provider.example";
	public static final String CHECK_RATE_URL = VIPPIE_WEB_SERVER;
	
	public final static boolean CHECK_NUMBER_FOR_VIPPIE = false;
	
	/* *
	 * Prefix of offnet numbers for Check Rate.
	 * */
	public static final String PREFIX_OFFNET = "00";
	/* *
	 * this is a second prefix for Check Rate..
	 * */
	public static final String PREFIX_OFFNET_FOR_API = "int";
	
	/* *
	 * Empty prefix is valid i.e "" - this disables the onnet prefix.
	 * */
	public static final String PREFIX_ONNET = "";
	
	/* *
	 * this is the prefix which one is needed for Voicemail function
	 */
	public static final String PREFIX_VOICEMAIL = "950msg"; 
	
	/* *
	 * this is the prefix which one is needed for GroupChat Call
	 * */
	public static final String PREFIX_GROUP_CHAT_CALL = "88881"; 
	
	/* *
	 * this is a prefix which can allow you to call test/greeting numbers
	 * */
	public static final String PREFIX_GREETINGS = "750";

	public static final String PARKING_NUMBER = "9999";
	
	/* *
	 * It is a list/array of prefixes which are truncated before sending to WA.
	 * Empty prefixes are skipped.
	 * */
	public static final String[] PREFIXES_TO_TRUNCATE;
	static {
		// Runs after the prefix constants above are set, because static initialization follows
		// textual order; with PREFIX_OFFNET "00" and PREFIX_ONNET "" the empty one is skipped and
		// the array becomes {"00"}.
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(PREFIX_OFFNET)) {
			list.add(PREFIX_OFFNET);
		}
		if (!TextUtils.isEmpty(PREFIX_ONNET)) {
			list.add(PREFIX_ONNET);
		}
		// The array holds 0, 1 or 2 entries depending on how many prefixes are non-empty, with
		// offnet before onnet.
		PREFIXES_TO_TRUNCATE = list.toArray(new String[0]);
	}
	
	/* *
	 * It is list/array of prefixes, which defines that if new typed number start with some of them,
	 * than this number will not be modified/converted automatically.
	 * */
	public static final String[] PREFIXES_TO_AVOID_MODIFY = {PREFIX_GROUP_CHAT_CALL, PREFIX_VOICEMAIL, PREFIX_GREETINGS};

	public static final int START_TAB = 0;

	public static final int MAX_CALLS_COUNT = 2;
	
	public static final boolean IS_VIPPIE = true;
	
	public static final boolean EVENT_SPLASH = true;

	public static final boolean GEOLOCATION = true;

//***********************************************************************************
// PROVISIONING
//***********************************************************************************

	public static final String PROVISIONING_SERVER = "";

	public static final String PROVISIONING_PROVIDER = "p1";

//***********************************************************************************
// TUNNEL
//***********************************************************************************

	public static final boolean TUNNEL_ENABLED = false;

	public static final String SIP_TUNNEL_LOCAL_IP = "carrier.example";
	public static final int SIP_TUNNEL_PORT = 1305;
	public static final String SIP_TUNNEL_REMOTE_IP = "carrier.example";
	public static final int SIP_TUNNEL_REMOTE_PORT = 6060;

//***********************************************************************************
// SIP SERVER
//***********************************************************************************

	public static final String SIP_SERVER = ""; // Sip Server or Proxy name
	public static final boolean SIP_OUTBOUNDPROXY_ROUTE_HIDE = false; // This will hide current sip profile Out Bound Proxy route string

	// The following params must be set for connection
	// SIP without PROVISIONING.
	public static final String SIP_USERNAME = "";
	public static final String SIP_PASSWORD = "";

	/**
	 * 5060 is the standard SIP port number.
	 */
	public static final int    SIP_PORT = 5060;
	public static final boolean SIP_IS_OUR_VOIP_SWITCH_SERVER = true;

	public static final boolean USE_SRV_RECORDS = false;

	public static final boolean USE_AUTH_NAME = false;

	public static final boolean ALLOW_USER_CODECS_CUSTOMIZATION = false;

	public static final boolean SETTING_SIP_ADVANCED_ENABLE = true;

	public static final String SIP_TRANSPORT_MODE = "TLS";

	public static final String STUN_SERVER = "";

	/*
	 * 0 - only STUN, 1 - only ICE, 2 - both.
	 */
	public static final int STUN_MODE = 1;

	/**
	 * STUN_MODE's value 1 means ICE only, per the comment above it, in line with this flag being
	 * true.
	 */
	public static final boolean ENABLED_ICE = true;
	
	public static final boolean USE_SRTP_FOR_MEDIA = true;
	
	public static final boolean CHECK_REGISTER_FOR_SIP_ACTION = false;	

	public static final boolean EXTERNAL_CALL_TO_SIP_LOGIN_ENABLED = false;
	
	
	public static final String PLATFORM_NAME = "and";
	
	/**
	 * Built at compile time as PLATFORM_NAME, a colon, then the rest of the value.
	 */
	public static final String VIPPIE_AUTHORISATION = PLATFORM_NAME + ":YOUR_API_SECRET";
	
	/**
	 * List of ice servers
	 */
	public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = VParameters.ICE_SERVER_LIST;

//***********************************************************************************
// USERNAME or NUMBER
//***********************************************************************************

	public static final boolean LOGIN_ONLY = true;

		public static final boolean LOGIN_VIA_EMAIL = true;

	public static final int REGISTRATION_ONLY_NUMBER = 1;
	public static final int REGISTRATION_ONLY_EMAIL = 2;
	public static final int REGISTRATION_BOTH = 3;
	/**
	 * REGISTRATION_TYPE selects REGISTRATION_BOTH, whose value is 3.
	 */
	public static final int REGISTRATION_TYPE = REGISTRATION_BOTH;

	public static final boolean USE_NEW_SYNCHRONISATION = true;

	public static final boolean BONUS_ENABLED = false;
	
	public static final boolean SEND_X_VIPPIE_HEADERS = true;

	// CHAT
	public static final boolean GROUP_CHAT_ENABLED = true;

	public static final String RECHARGE_URL = "https://ssip.provider.example/VUP/topup";

	public static final String RECHARGE_BUTTON_TEXT = "Recharge";

	public static final String QR_LOGIN_SERVER = "https://ssip.provider.example/VUP";

	// Show contact groups in Dialer or not
	public static final boolean CONTACTS_GROUPS = false;

	/**
	 * Codes for invite channels; the list of offered channels, INVITE_FRIENDS_OPTIONS, comes from
	 * VParameters.
	 */
	public static final int INVITE_SMS = 0;
	public static final int INVITE_EMAIL = 1;
	public static final int INVITE_FACEBOOK = 2;
	public static final int INVITE_TWITTER = 3;
	
	
	public static final int[] INVITE_FRIENDS_OPTIONS = VParameters.INVITE_FRIENDS_OPTIONS;
	
	public static final String LOG_SMTP_HOST = "vendor.example";
	public static final String LOG_SMTP_FROM = "donotreply@vendor.example";
	public static final String LOG_SMTP_USER = "donotreply@vendor.example";
	public static final int LOG_SMTP_PORT = 25;

	public static final String LOG_SMTP_PASS = "YOUR_SMTP_PASSWORD";
	public static final boolean LOG_SMTP_AUTH = true;
	public static final String LOG_SMTP_TO = "logs@maker.example";
	/**
	 * VIPPIE_IM_LABEL is declared further down, but it is a compile-time constant, so its value is
	 * already set here; the subject is that label in square brackets followed by " Dialer - Sys
	 * Log".
	 */
	public static final String LOG_SMTP_SUBJECT = String.format("[%s] Dialer - Sys Log", VersionManager.VIPPIE_IM_LABEL);

	public static final String APP_URI_PREFIX = "vnd.android.cursor.item/vnd.com.ccphone.pbx";

	/**
	 * Each item type extends APP_URI_PREFIX with a suffix: .video, .message, .message.out, .phone
	 * or .phone.out.
	 */
	public static final String APP_VIDEO_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ccphone.pbx.video";
	public static final String APP_MESSAGE_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ccphone.pbx.message";
	public static final String APP_MESSAGE_OUT_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ccphone.pbx.message.out";
	public static final String APP_PHONE_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone";
	public static final String APP_PHONE_OUT_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ccphone.pbx.phone.out";

	// android auth id
	public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_GCM_SENDER_ID";

	/**
	 * "yyy" prints the full year, because SimpleDateFormat shortens years only for exactly two
	 * letters; 'T' is quoted literal text, and DATE_FORMAT2 is the same with a space instead.
	 */
	public static final String DATE_FORMAT = "yyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT2 = "yyy-MM-dd HH:mm:ss";
	
	/**
	 * Layout of HTTP date headers, with GMT written as literal text.
	 */
	public static final String DATE_API_IF_MODIFY_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/**
	 * SDF uses the device's default time zone, while SDF_UTC has the same pattern and is switched
	 * to UTC by the static block below, which must come after its declaration; Locale.US keeps
	 * month and day names independent of the device language.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	public static final SimpleDateFormat SDF_UTC = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	static {
		SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public static final SimpleDateFormat SDF2 = new SimpleDateFormat(DATE_FORMAT2, Locale.US);
	
	public static final boolean ALWAYS_REGISTER = false;
	
	public static final boolean SHOW_REGISTER_NOTIFICATION = false;

	public static final int NOTIFICATION_LIGHT_ON_MS = 100;
	public static final int NOTIFICATION_LIGHT_OFF_MS = 200;
	
	/**
	 * Not final, so other code can reassign it at run time.
	 */
	public static String FOLDER_PATH = "/sdcard/";

	public static final AppImageLoader.TypePhoto TYPE_PHOTO = AppImageLoader.TypePhoto.CIRCLE;
	
	public static final boolean CONTACTS_SYNC_ENABLE = true;
	public static final boolean CONTACTS_SYNC_UPLOAD_CONTACT_ENABLE = true;
	public static final boolean CONTACTS_SYNC_DOWNLOAD_CONTACT_PBX_ENABLE = false;
	public static final boolean CONTACTS_SYNC_MERGE_TO_ALL_NATIVE_PHONE_ENABLE = false;
	public static final boolean PLANS_ENABLED = false;
	
	/**
	 * Bare numbers with no unit stated here: 86400 is 24 × 3600, and EVENTS_SYNC_PERIOD's 900 is
	 * 15 × 60.
	 */
	public static final int CONTACTS_SYNC_PERIOD = 86400;

	public static final boolean EVENTS_SYNC_ENABLE = true;
	public static final int EVENTS_SYNC_PERIOD = 900;
	public static final String EVENT_SYNC_START_DATE_FOR_DEBUG = "";

	public static final boolean AUTO_ANSWER_ON_CALL = false;
	public static final  String CUSTOM_MENU_ITEM_TEXT = "";
	public static final  String CUSTOM_MENU_ITEM_URL = "";
	public static final boolean HAS_CUSTOM_MENU_ITEM = false;
	  
	  public static final String SMS_ACTIVATION_CODE_REGEX = "Your Acme Talk code is:";
	  public static final String SMS_ACTIVATION_CODE_SENDER = "Acme Talk";
	  
	  public static final String VIPPIE_IM_LABEL = "Acme Talk";
	  public static final String VIPPIE_IM_LABEL_READ = "Acme Talk";
	  /**
	   * Joined at compile time from a fixed scheme prefix and VIPPIE_IM_LABEL.
	   */
	  public static final String VIPPIE_IM_SCHEME = "http://schemas.google.com/g/2005#"+ VIPPIE_IM_LABEL;
	  
	  
		public static final String SIP_USER_AGENT_NAME = "";
	
	 public static final String SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = "";
	 
	public static final boolean SHOW_DOMAIN_IN_NOTIFCATOR = true;

	public static final boolean DIALPAD_IN_ADD_TRANSFER_ENABLED = true;
	
	public static final boolean SHOW_FEEDBACK_MSG = false;
	
	/** Number of launches before show feedback dialog */
	public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
	
	/** Number of launched days before show feedback dialog */
	public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;
	
		public static final int PAYMENT_NONE = 0;
		public static final int PAYMENT_GOOGLE_PROVIDER = 1;
		public static final int PAYMENT_AMAZON_PROVIDER = 2;
		public static final int PAYMENT_IVIPPIE_PROVIDER = 3;
		/**
		 * PAYMENT_PROVIDER selects PAYMENT_IVIPPIE_PROVIDER, whose value is 3.
		 */
		public static final int PAYMENT_PROVIDER = PAYMENT_IVIPPIE_PROVIDER;
	
// FACEBOOK 		
	
	  /**
	   * Your applications Facebook id app 
	   */
	  public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	  /** Link to intro page
	   */
	  public static final String FACEBOOK_LINK_TO_APP = "www.vendor.example/gv";
	  
	  /** Large icon to Vippie application
	   */
	  public static final String FACEBOOK_LINK_TO_ICON = "";
	
	/**
	 * Do we want to call WA if Internet connectivity happens?
	 */
	public static final boolean CONNECTION_RECEIVER_ENABLED = true;
	
	/** if you don't want to see a progress bar after "Call Quality" 
	 * Messages are on bottom then put it on false
	 */
	public static final boolean CALL_QUALITY_INDICATOR_ENABLED = true;
	
	/** if we want to see the padloc icon if call is encrypted? */
	public static final boolean CALL_SRTP_INDICATOR_ENABLED = false;
	
	
	/** This flag is ON for those Apps who uses DIDS.
	 */
	public static final boolean DIDS_ENABLED = false;
	
	
	public static final boolean MOBILE_TOP_UP_ENABLE = false;
	
	/* for WA authentication */
	public static final String LOGIN_CREDENTIAL_URL = "";
	
	
	public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;
	
	// Crashlytics usage 	
	
	/** we want to see Crashlytics information in Debug mode or not */
	public static final boolean CRASHLYTICS_ENABLED = true;

	public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
	

	public static final boolean HAS_LOGIN_PAGE = false;
	
	/**
	 * These two are null, not "" like the other unset URLs, so any reader must test for null.
	 */
	public static final String BALANCE_URL = null;
	public static final String CALLBACK_URL = null;
	
	public static final String SIGN_UP_URL = "";
	
	
	public static final boolean DEMO = false;

	public static final boolean RELEASE = true;
	
	public static final boolean DEVELOPER_OPTIONS = true;
	
	public static final boolean INTRO_ENABLED = false;
	
	public static final String ONLINE_SHOP_URL = "https://waw.carrier.example/osand/";
	
	
	public static final boolean FULL_PRESENCE_LOGS_ENABLED = false;
	
	
	public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.chatprovider.example/access_ani.xml";
	
	public static final boolean CALL_THROUGH_ENABLE = false;
	
	public static final boolean WEB_INTRO = true;
	
	
	public static final String REFER_URL = "";
	
	
	public static final boolean WEB_PAYMENTS_ENABLED = false;
	
	public static final boolean CUSTOM_SERVER = false;
	
	public static final boolean FAVORITES_ENABLED = true;
	
	public static final String TRANSFER_URL = "";
	public static final boolean TRANSFER_ENABLED = false;
	
	public static final String VUP_URL = "";
	
	/** Url to drop advertisement
	 */
	public static final String ADVERTISEMENT_URL = "";
	
	public static final String ACTIVATION_PREFIX_URL = "https://www.carrier.example/VSL/export.ashx";
	/** Use op_code param for activation */
	public static final int ACTIVATION_OP_CODE = 1;
	
	/**
	 * ACTIVATION_NONE is declared on the next line, but as a compile-time constant referenced by
	 * class name its value is folded in here, giving 0.
	 */
	public static final int ACTIVATION_TYPE = VersionManager.ACTIVATION_NONE;
	public static final int ACTIVATION_NONE = 0;
}
