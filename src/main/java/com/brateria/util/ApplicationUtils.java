/*
 * Reads facts about the installed app and device (version name and code, build variant, launcher
 * activity, an emulator hint) and builds strings, intents and broadcasts from them. Version data
 * comes through packageInfo, which turns an unknown package into null; the variant comes from a
 * string resource.
 */
package com.brateria.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.common.base.Joiner;

import im.dasher.R;

import java.util.List;
import java.util.Locale;

public class ApplicationUtils {
  private static final TaggedLog log = TaggedLog.of(ApplicationUtils.class);

  private static final String META_BUILD="com.brateria.build";

  /**
   * Returns "debug" when the version name is unknown; otherwise name 1.2, code 42, variant beta
   * gives "v1.2-beta (42)", and release drops the suffix: "v1.2 (42)".
   */
  public static @NonNull String versionLogString(Context context) {
    String vn = buildVersionName(context);
    if (vn == null) {
      return "debug";
    } else {
      int vc = buildVersionCode(context);
      String variant = buildVariant(context);
      return "v" + vn + ("release".equals(variant) ? "" : "-" + variant) + " (" + vc + ")" ;
    }
  }

  public static String buildVersionName(Context context) {
    PackageInfo pi = packageInfo(context);
    return pi == null ? null : pi.versionName;
  }

  /**
   * 0 when the package info cannot be read.
   */
  public static int buildVersionCode(Context context) {
    PackageInfo pi = packageInfo(context);
    return pi == null ? 0 : pi.versionCode;
  }

  public static Intent appSettingsIntent(Context context) {
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
  }

  private static PackageInfo packageInfo(Context context) {
    return packageInfo(context, context.getPackageName());
  }

  /**
   * Null when the package is not installed, which isPackageInstalled relies on.
   */
  public static PackageInfo packageInfo(Context context, String packageName) {
    PackageInfo pi = null;
    try {
      pi = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }
    return pi;
  }

  public static boolean isPackageInstalled(Context context, String packageName) {
    return packageInfo(context, packageName) != null;
  }

  public static String buildVariant(Context context) {
    return context.getString(R.string.build_variant);
  }

  public static boolean isPublicBuild(Context context) {
    String variant = buildVariant(context);
    // Parses as null || (not debug && not alpha), so only the debug and alpha variants count as
    // non-public.
    return variant == null || !"debug".equals(variant) && !"alpha".equals(variant);
  }

  public static boolean isDeviceEmulated(Context context) {
    // True when the lowercased build fingerprint contains "generic".
    return ((Build.FINGERPRINT != null) && (Build.FINGERPRINT.toLowerCase(Locale.US).contains("generic")));
  }

  /**
   * Maps debug to dev and release to dist, leaves other variants as they are, then joins six
   * fields with '-'. Hyphens inside each field become underscores so the separator stays
   * unambiguous: name 1.2-rc, code 42, release, OS 8.0.0, model Pixel gives
   * "android-1.2_rc-42-dist-8.0.0-Pixel".
   */
  public static String dasherAgent(Context context) {
    String variant = buildVariant(context);
    switch (variant) {
      case "debug": variant = "dev"; break;
      case "release": variant = "dist"; break;
    }

    return Joiner.on('-').join(new String[]{"android", buildVersionName(context).replaceAll("-", "_"),
        String.valueOf(buildVersionCode(context)).replaceAll("-", "_"), variant.replaceAll("-", "_"),
        Build.VERSION.RELEASE.replaceAll("-", "_"), Build.MODEL.replaceAll("-", "_")});
  }

  /**
   * Sends nothing when no launcher activity of this package is found; otherwise broadcasts the
   * count with the package and launcher class names as extras.
   */
  public static void setBadge(Context context, int count) {
    String launcherClassName = getLauncherClassName(context);
    if (launcherClassName != null) {
      Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
      intent.putExtra("badge_count", count);
      intent.putExtra("badge_count_package_name", context.getPackageName());
      intent.putExtra("badge_count_class_name", launcherClassName);
      log.d("setBadge(%d)", count);
      context.sendBroadcast(intent);
    }
  }

  public static String getLauncherClassName(Context context) {
    String className = null;
    PackageManager pm = context.getPackageManager();

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    // The first launcher activity whose package equals this one, ignoring case, wins; null if none
    // matches.
    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
    for (ResolveInfo resolveInfo : resolveInfos) {
      String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
      if (pkgName.equalsIgnoreCase(context.getPackageName())) {
        className = resolveInfo.activityInfo.name;
        break;
      }
    }
    return className;
  }
}
