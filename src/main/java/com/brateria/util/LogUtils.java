/*
 * Builds RxJava subscriber actions that log success or failure, and turns throwables into log
 * text. A RetrofitError shows its kind, URL and message, plus the response status, reason, URL and
 * body read through IoUtils when there is a response.
 */
package com.brateria.util;

import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.functions.Action1;

public final class LogUtils {

  /**
   * An error handler for subscribe(...) that logs msg and the throwable under tag.
   */
  public static Action1<Throwable> logErrorAction(final String tag, final String msg) {
    return new Action1<Throwable>() {
      @Override
      public void call(Throwable t) {
        // The throwable is passed as well, so its stack trace is logged with the summary.
        Log.e(tag, msg + ": " + throwableToString(t), t);
      }
    };
  }

  /**
   * A success handler for subscribe(...) that logs msg and the value under tag.
   */
  public static <T> Action1<T> logOkAction(final String tag, final String msg) {
    return new Action1<T>() {
      @Override
      public void call(T value) {
        Log.d(tag, msg + ": ok " + value);
      }
    };
  }

  public static String throwableToString(Throwable t) {
    if (t instanceof RetrofitError) {
      return retrofitErrorToString((RetrofitError) t);
    }
    return String.valueOf(t);
  }

  public static String retrofitErrorToString(RetrofitError e) {
    return "RetrofitError " + e.getKind() + " " + e.getUrl() + ": " + e.getMessage()
        + (e.getResponse() != null ? " " + retrofitResponseToString(e.getResponse()) : "");
  }

  public static String retrofitResponseToString(Response r) {
    if (r == null) {
      return "null";
    }
    String body = null;
    try {
      body = IoUtils.retrofitBodyString(r);
    } catch (Exception e) {
      // Reading the body can fail, so the failure goes into the text instead of being thrown from
      // a logging call. A missing body shows as body=null.
      body = "(unreadable body: " + e + ")";
    }
    return "Response " + r.getStatus() + " " + r.getReason() + " " + r.getUrl() + " body=" + body;
  }

  private LogUtils() {}
}
