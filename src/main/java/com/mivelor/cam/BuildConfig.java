package com.mivelor.cam;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivelor.cam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "warden";
  public static final int VERSION_CODE = 377;
  public static final String VERSION_NAME = "2.8.27";
  public static final String APP_NAME = "WardenCam";
  public static final String DROPBOX_API_KEY = "YOUR_DROPBOX_API_KEY";
}
