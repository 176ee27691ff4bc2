/*
 * Implements every lifecycle callback by writing one debug line with the activity's simple class
 * name and the step, for example "MainActivity resumed". Bundles are ignored.
 */
package com.brateria.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Logs every lifecycle step of every activity.
 */
public class LoggingActivityLifecycle implements ActivityLifecycleCallbacksCompat {

  /**
   * One TaggedLog, tagged with this class, is shared by all instances.
   */
  private static final TaggedLog log = TaggedLog.of(LoggingActivityLifecycle.class);

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    log(activity, "created");
  }

  @Override public void onActivityStarted(Activity activity) {
    log(activity, "started");
  }

  @Override public void onActivityResumed(Activity activity) {
    log(activity, "resumed");
  }

  @Override public void onActivityPaused(Activity activity) {
    log(activity, "paused");
  }

  @Override public void onActivityStopped(Activity activity) {
    log(activity, "stopped");
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    log(activity, "saveInstanceState");
  }

  @Override public void onActivityDestroyed(Activity activity) {
    log(activity, "destroyed");
  }

  private static void log(Activity activity, String step) {
    // getSimpleName drops the package, so two activities with the same simple name in different
    // packages log the same way.
    log.d(activity.getClass().getSimpleName() + " " + step);
  }
}
