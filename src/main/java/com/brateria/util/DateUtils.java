/*
 * A shared null-first date ordering, plus inc, which returns a date one millisecond later, or null
 * for null.
 */
package com.brateria.util;

import com.google.common.collect.Ordering;

import java.util.Date;

public class DateUtils {
  public static final Ordering<Date> ascNullsFirst = Ordering.natural().nullsFirst();

  public static Date inc(Date a) {
    return (a == null) ? null : new Date(a.getTime() + 1);
  }
}
