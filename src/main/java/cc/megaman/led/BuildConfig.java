package cc.megaman.led;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cc.megaman.led";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.05";
  public static final int dbversion = 2;
  public static final int isDebug = 0;
}
