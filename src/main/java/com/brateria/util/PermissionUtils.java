/*
 * Reports whether the app holds a permission right now, through the support-library check, and is
 * true only for PERMISSION_GRANTED.
 */
package com.brateria.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

  public static boolean checkPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  private PermissionUtils() {}
}
