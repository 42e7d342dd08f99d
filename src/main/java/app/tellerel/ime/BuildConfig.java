package app.tellerel.ime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.tellerel.ime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "0.2.0";

  public static final boolean NETWORK_FEATURES_ENABLED = true;
  public static final boolean FIRST_LAUNCH_PRIVACY_REQUIRED = false;
  public static final String ABOUT_AUTHOR = "\u793a\u4f8b\u4f5c\u8005";
}
