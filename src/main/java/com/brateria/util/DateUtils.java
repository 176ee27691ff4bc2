package com.brateria.util;

import com.google.a.b.an;

import java.util.Date;

public class DateUtils {
  public static final an<Date> ascNullsFirst = an.natural().nullsFirst();

  /**
   * Adds one millisecond; null stays null.
   */
  public static Date inc(Date a) {
    return (a == null) ? null : new Date(a.getTime() + 1);
  }
}
