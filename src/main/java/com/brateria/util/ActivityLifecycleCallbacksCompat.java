/*
 * Declares one callback per activity lifecycle step, each given the activity, plus the Bundle for
 * creation and state saving, so one implementer can follow every activity.
 */
package com.brateria.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * The steps of Application.ActivityLifecycleCallbacks, reported by ActivityCompat itself.
 */
public interface ActivityLifecycleCallbacksCompat {
  void onActivityCreated(Activity activity, Bundle savedInstanceState);
  void onActivityStarted(Activity activity);
  void onActivityResumed(Activity activity);
  void onActivityPaused(Activity activity);
  void onActivityStopped(Activity activity);
  void onActivitySaveInstanceState(Activity activity, Bundle outState);
  void onActivityDestroyed(Activity activity);
}
