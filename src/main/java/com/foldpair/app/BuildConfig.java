package com.foldpair.app;

/** Build constants of the app, as the Android build would generate them. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.foldpair.app";
  /** The version the support diagnostics report ("App: 0.2.899"). */
  public static final String VERSION_NAME = "0.2.899";

  private BuildConfig() {}
}
