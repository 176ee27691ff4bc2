package com.brateria.util;

import android.app.Activity;

/**
 * Crash and update reporting. The reporting service is not reachable, so each call is logged.
 */
public final class ReportingUtils {

  private static final TaggedLog log = TaggedLog.of(ReportingUtils.class);

  public static void activityResume(Activity activity) {
    log.v("activityResume " + activity.getClass().getSimpleName());
  }

  public static void activityPause(Activity activity) {
    log.v("activityPause " + activity.getClass().getSimpleName());
  }

  public static void checkForCrashes(Activity activity) {
    log.d("checkForCrashes " + activity.getClass().getSimpleName());
  }

  public static void checkForUpdates(Activity activity) {
    log.d("checkForUpdates " + activity.getClass().getSimpleName());
  }

  /**
   * t may be null.
   */
  public static void reportNonCrashError(String tag, String message, Throwable t) {
    Log.e(tag, "non-crash error: " + message, t);
  }

  private ReportingUtils() {}
}
