/*
 * Tracks whether any of the app's activities is started by counting onActivityStarted and
 * onActivityStopped calls, and tells an optional listener when the count goes from zero to one and
 * from one back to zero. All other lifecycle callbacks are ignored.
 */
package com.brateria.util;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationLifecycle implements ActivityLifecycleCallbacksCompat {

  public interface OnApplicationLifecycleListener {
    void onFirstActivityStarted();
    void onLastActivityStopped();
  }

  /**
   * E.g. A starts (1, listener told), B starts (2), A stops (1), B stops (0, listener told); the
   * atomic counter keeps concurrent updates from being lost.
   */
  private final AtomicInteger startedActivityCount = new AtomicInteger();
  /**
   * May be null or replaced at any time; only transitions after the swap reach the new listener.
   */
  private OnApplicationLifecycleListener listener;

  public ApplicationLifecycle() {
    this(null);
  }

  public ApplicationLifecycle(OnApplicationLifecycleListener listener) {
    this.listener = listener;
  }

  public void setOnApplicationLifecycleListener(OnApplicationLifecycleListener listener) {
    this.listener = listener;
  }

  public boolean isVisible() {
    return startedActivityCount.get() > 0;
  }

  @Override
  public void onActivityStarted(Activity activity) {
      int count = startedActivityCount.incrementAndGet();
    // Only the exact transition fires, so this relies on every stop being paired with an earlier
    // start.
    if (count == 1)  {
      log("isVisible=true");
      if (listener != null) {
        listener.onFirstActivityStarted();
      }
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    int count = startedActivityCount.decrementAndGet();
    if (count == 0) {
      log("isVisible=false");
      if (listener != null) {
        listener.onLastActivityStopped();
      }
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }


  @Override public void onActivityDestroyed(Activity activity) { }

  @Override public void onActivityPaused(Activity activity) { }

  @Override public void onActivityResumed(Activity activity) { }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

  private static void log(String message) {
    Log.d(ApplicationLifecycle.class.getSimpleName(), message);
  }
}
