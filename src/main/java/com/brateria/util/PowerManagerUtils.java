/*
 * Reports whether the device is interactive. From API 20 (KITKAT_WATCH) it calls
 * PowerManager.isInteractive; below that it calls the deprecated isScreenOn.
 */
package com.brateria.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.PowerManager;

public final class PowerManagerUtils {

  /**
   * Whether the device is awake for the user (screen on).
   */
  @SuppressWarnings("deprecation")
  public static boolean isInteractive(PowerManager pm) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      return isInteractiveKitkatWatch(pm);
    }
    return pm.isScreenOn();
  }

  /**
   * The newer call sits in its own method because it only runs after the version check in
   * isInteractive.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  private static boolean isInteractiveKitkatWatch(PowerManager pm) {
    return pm.isInteractive();
  }

  private PowerManagerUtils() {}
}
