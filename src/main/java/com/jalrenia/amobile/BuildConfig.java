package com.jalrenia.amobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalrenia.amobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 138;
  public static final String VERSION_NAME = "2.4.6";
  // Fields from build type: release
  public static final String versionBuildCodeVar = "20211104_111836";
  public static final boolean wasserkarteDebugging = false;
  public static final boolean lifeCycleLogging = true;
  public static final boolean toastDebugging = false;
  public static final boolean failHttpOnFirstAttempt = false;
  public static final boolean failPushRegistration = false;
  public static final boolean tutorialDebugging = false;
  public static final boolean skipSetupActivity = false;
}
