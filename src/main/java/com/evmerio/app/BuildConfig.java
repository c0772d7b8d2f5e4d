package com.evmerio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmerio.app.staging";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.8 (d951450)";
  public static final int VERSION_CODE = 8;
  /** Where the updater looks for a newer APK. */
  public static final String UPDATE_URL = "https://updates.example/apks/app-staging.json";
}
