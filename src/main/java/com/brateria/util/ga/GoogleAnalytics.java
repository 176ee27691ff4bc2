/*
 * Records screen views and events as debug log lines, each tagged with the app's package name.
 * forApp makes one instance per Application, and forActivity wraps that instance together with one
 * activity. ForActivity looks up the screen name at each sendScreenView call, so a provider
 * activity can report a different name on each view. Code outside this package can send events
 * only through ForActivity, because sendEvent here is package-private.
 */
package com.brateria.util.ga;

import android.app.Activity;
import android.app.Application;

import com.brateria.util.TaggedLog;

/**
 * Screen views and events. The analytics service is not reachable, so each hit is logged.
 */
public class GoogleAnalytics {

  private static final TaggedLog log = TaggedLog.of(GoogleAnalytics.class);

  /**
   * Used only for its package name in each log line.
   */
  private final Application app;

  private GoogleAnalytics(Application app) {
    this.app = app;
  }

  public static GoogleAnalytics forApp(Application app) {
    return new GoogleAnalytics(app);
  }

  public ForActivity forActivity(Activity activity) {
    return new ForActivity(this, activity);
  }

  public void sendScreenView(String screenName) {
    log.d("screen view " + screenName + " (" + app.getPackageName() + ")");
  }

  void sendEvent(GaEvent event) {
    log.d("event " + event + " (" + app.getPackageName() + ")");
  }

  public static class ForActivity {
    private final GoogleAnalytics ga;
    private final Activity activity;

    ForActivity(GoogleAnalytics ga, Activity activity) {
      this.ga = ga;
      this.activity = activity;
    }

    /**
     * The screen name is the activity's GaScreenNameProvider name, else its class name.
     */
    public void sendScreenView() {
      ga.sendScreenView(activity instanceof GaScreenNameProvider
          ? ((GaScreenNameProvider) activity).getGaScreenName()
          : activity.getClass().getSimpleName());
    }

    public void sendEvent(GaEvent event) {
      ga.sendEvent(event);
    }
  }
}
