package kr.co.evdelin.portalpush;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.co.evdelin.portalpush";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean FIREBASE_CONFIGURED = true;
  public static final String KAKAO_NATIVE_APP_KEY = "disabled";
  public static final String FACEBOOK_APP_ID = "disabled";
  public static final String FACEBOOK_CLIENT_TOKEN = "disabled";
  public static final String PORTAL_PUSH_URL = "https://portal.example/";
  public static final String PORTAL_PUSH_MASTER_KEY = "YOUR_PORTAL_PUSH_MASTER_KEY";
}
