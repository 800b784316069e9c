package jp.co.obnoto.expoapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.obnoto.wsew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.2.0";
  public static final String SERVICE_CODE = "smart_e_week";
  public static final String SERVICE_PASS = "YOUR_SERVICE_PASS";
  public static final String URL_BANNER_JSON = "http://app.content-host.example/wsew/2016/3/bnr/banner.json";
  public static final String URL_SETTING_JSON = "http://app.content-host.example/wsew/2016/3/content/setting.json";
  public static final int DATA_VERSION = 3;
  public static final String PROJECT_ID = "YOUR_PROJECT_ID";
}
