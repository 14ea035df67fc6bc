package com.lanbenex.googleplay.BudgeWorld;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanbenex.googleplay.BudgeWorld";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5686;
  public static final String VERSION_NAME = "2026.12.0";
}
