/*
 * Opens the app with package VENMO_PACKAGE when its launch intent resolves to that package.
 * Otherwise it opens the homepage URL from resources with ACTION_VIEW. The launch intent is looked
 * up once for the check and again for the launch.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import im.dasher.R;

import java.util.List;

public class VenmoUtils {

  private static final String VENMO_PACKAGE = "com.venmo";

  public static void startVenmoAppOrWebView(final Context context) {
    final Intent intent;

    if (isVenmoAppInstalled(context)) {
      intent = venmoAppLaunchIntent(context);
    } else {
      Uri uri = Uri.parse(context.getString(R.string.venmo_homepage_url));
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }

    context.startActivity(intent);
  }

  /**
   * @param context any context
   * @return true if package is installed and an activity can handle it
   */
  private static boolean isVenmoAppInstalled(final Context context) {
    boolean isAppInstalled = false;

    final Intent intent = venmoAppLaunchIntent(context);
    if (intent != null) {
      final List<ResolveInfo> resolveInfos = context.getPackageManager()
          .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      // Requires at least one match and that the first resolved activity belongs to the package
      // itself. A launch intent that resolves only to another app counts as not installed.
      isAppInstalled = resolveInfos.size() > 0 && VENMO_PACKAGE.equals(resolveInfos.get(0).activityInfo.packageName);
    }

    return isAppInstalled;
  }

  private static Intent venmoAppLaunchIntent(final Context context) {
    // PackageManager returns null here when the package has no launch activity, which the check
    // above handles.
    return context.getPackageManager().getLaunchIntentForPackage(VENMO_PACKAGE);
  }

  private VenmoUtils() {
    // prevent instantiation
  }

}
