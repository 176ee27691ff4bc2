package com.brateria.ui.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brateria.util.ActivityLifecycleCallbacksCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's lifecycle listeners and gives ActivityCompat one listener that passes each step
 * on to all of them, in the order they were registered. Nothing is registered with the
 * Application itself: ActivityCompat already reports every step, and a second report would
 * count each activity twice.
 */
public class ListenerRegistrar {

  private final List<ActivityLifecycleCallbacksCompat> listeners = new CopyOnWriteArrayList<>();

  private final ActivityLifecycleCallbacksCompat composite = new ActivityLifecycleCallbacksCompat() {
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityCreated(activity, savedInstanceState);
    }

    @Override public void onActivityStarted(Activity activity) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityStarted(activity);
    }

    @Override public void onActivityResumed(Activity activity) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityResumed(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityPaused(activity);
    }

    @Override public void onActivityStopped(Activity activity) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityStopped(activity);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivitySaveInstanceState(activity, outState);
    }

    @Override public void onActivityDestroyed(Activity activity) {
      for (ActivityLifecycleCallbacksCompat l : listeners) l.onActivityDestroyed(activity);
    }
  };

  public static ListenerRegistrar newInstance() {
    return new ListenerRegistrar();
  }

  public ActivityLifecycleCallbacksCompat lifecycleListener() {
    return composite;
  }

  /**
   * The application is not used: see the class comment.
   */
  public void register(ActivityLifecycleCallbacksCompat callbacks, Application application) {
    listeners.add(callbacks);
  }
}
