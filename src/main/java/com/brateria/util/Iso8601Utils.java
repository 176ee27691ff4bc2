package com.brateria.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO-8601 dates as the server writes them: UTC with millis, e.g. 2015-04-01T12:30:05.123Z.
 */
public final class Iso8601Utils {

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /** Date, time, optional fraction, then Z or an offset (±hh:mm or ±hhmm). */
  private static final Pattern ISO = Pattern.compile(
      "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}(?::?\\d{2})?)");

  public static String format(Date date) {
    Calendar c = new GregorianCalendar(UTC, Locale.US);
    c.setTime(date);
    return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
        c.get(Calendar.MILLISECOND));
  }

  /**
   * Throws ParseException for null or a string that isn't an ISO-8601 date-time.
   */
  public static Date parse(String s) throws ParseException {
    if (s == null) {
      throw new ParseException("null date", 0);
    }
    Matcher m = ISO.matcher(s);
    if (!m.matches()) {
      throw new ParseException("not an ISO-8601 date: '" + s + "'", 0);
    }
    String zone = m.group(8);
    TimeZone tz = "Z".equals(zone) ? UTC : TimeZone.getTimeZone("GMT" + zone);
    Calendar c = new GregorianCalendar(tz, Locale.US);
    c.setLenient(false);
    c.clear();
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
    String fraction = m.group(7);
    if (fraction != null) {
      // Only the first three digits are millis.
      c.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
    }
    try {
      return c.getTime();
    } catch (IllegalArgumentException e) {
      throw new ParseException("invalid ISO-8601 date: '" + s + "'", 0);
    }
  }

  private Iso8601Utils() {}
}
