package com.brateria.util;

/**
 * Facade over android.util.Log, so every log call of the app goes through one place.
 */
public final class Log {

  public static void d(String tag, String msg) {
    android.util.Log.d(tag, msg);
  }

  public static void d(String tag, String msg, Throwable tr) {
    android.util.Log.d(tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    android.util.Log.e(tag, msg);
  }

  /**
   * tr may be null.
   */
  public static void e(String tag, String msg, Throwable tr) {
    android.util.Log.e(tag, msg, tr);
  }

  public static void i(String tag, String msg) {
    android.util.Log.i(tag, msg);
  }

  public static void v(String tag, String msg) {
    android.util.Log.v(tag, msg);
  }

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    android.util.Log.w(tag, msg, tr);
  }

  private Log() {}
}
