/*
 * Decides from the default locale whether payment can be configured and, when it can, reads or
 * writes the user's on/off choice in the app preferences under paymentEnabled.
 */
package com.brateria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brateria.DasherApplication;

import im.dasher.R;

import java.util.Arrays;
import java.util.Locale;

public class ConfigUtils {
  /**
   * Holds the last answer with the locale it was computed for, so a locale change forces a new
   * lookup.
   */
  private static WithLocale<Boolean> paymentConfigurable = null;

  public static boolean isPaymentConfigurable(Context context) {
    final Locale current = Locale.getDefault();
    if(paymentConfigurable != null && paymentConfigurable.locale.equals(current)) {
      return paymentConfigurable.value;
    } else {
      final String[] unsupported_venmo_list = context.getResources().getStringArray(R.array.venmo__countries);
      // Configurable unless the lowercased country code appears in the venmo__countries string
      // array.
      final boolean supported = !(Arrays.asList(unsupported_venmo_list).contains(current.getCountry().toLowerCase()));
      paymentConfigurable = new WithLocale<>(current, supported);
      return supported;
    }
  }

  public static boolean isPaymentEnabled(Context context) {
    // Where payment cannot be configured it counts as enabled; elsewhere it stays off until the
    // preference is set true.
    return !isPaymentConfigurable(context) || DasherApplication.app(context).prefs().getBoolean("paymentEnabled", false);
  }

  public static void setPaymentEnabled(Context context, Boolean enabled) {
    final SharedPreferences.Editor edit = DasherApplication.app(context).prefs().edit();
    // Null clears the stored choice, so isPaymentEnabled falls back to false.
    if(enabled == null) {
      edit.remove("paymentEnabled");
    } else {
      edit.putBoolean("paymentEnabled", enabled);
    }
    edit.apply();
  }
}
