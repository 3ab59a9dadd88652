package unique.packagename;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ccphone.pbx";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2006;
    public static final String VERSION_NAME = "1.0.6";
    public static final String APP_NAME = "CC Phone";
    public static final String APP_PACKAGE = "null";
    public static final String APP_SCHEMA = "vippie";
    public static final String APP_USER_AGENT = "null";
    public static final boolean VIDEO_ENABLED = true;
    public static final int TUNNEL_ENABLED = 0;
}
