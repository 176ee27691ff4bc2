package com.brateria.util;

import android.content.Context;
import android.text.GetChars;
import android.text.format.DateFormat;

import im.dasher.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Common-sense utility methods for dealing with java.lang.String
 */
public class StringUtils {


    /**
     * Speed factors applied to metres per second. For example, 10 m/s becomes 36 km/h or about
     * 22.4 mph.
     */
    private static final double KPH_IN_MPS = 3.6d;
    private static final double MPH_IN_MPS = 2.23693629d;
    public static final String EMPTY = "";

    /**
     * Distance factors applied to metres. For example, 2500 m becomes 2.5 km, and 1609.34 m
     * becomes about 1.0 mi.
     */
    private static final double TO_KM = .001d;
    private static final double TO_MI = .000621371d;
    /**
     * The L suffix keeps the whole chain in long arithmetic. WEEK_MILLIS comes to 604,800,000.
     */
    public static final long MINUTE_MILLIS = 60 * 1000L;
    public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;
    public static final long WEEK_MILLIS = DAY_MILLIS * 7;

    /**
     * Is this character sequence null or empty
     * @param s character sequence to check, may be null
     * @return true if this sequence is null or empty; else false
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Checks if a CharSequence is whitespace, empty ("") or null.
     *
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank("")        = true
     * StringUtils.isBlank(" ")       = true
     * StringUtils.isBlank("bob")     = false
     * StringUtils.isBlank("  bob  ") = false
     * </pre>
     *
     * @param cs  the CharSequence to check, may be null
     * @return <code>true</code> if the CharSequence is null, empty or whitespace
     */
    public static boolean isBlank(CharSequence cs) {
        int strLen;
        // The length is cached in the condition so the loop reuses it.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null safe String equals method.
     * @param s1 the first String to compare
     * @param s2 the second String to compare
     * @return true if both are null, if both are equal, or if s1 equals( s2 ).
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Null safe String equals ignore case method.
     * @param s1 the first String to compare
     * @param s2 the second String to compare
     * @return true if both are null, if both are equal ignoring case, or if s1 equalsIgnoreCase( s2 ).
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Generate a random number from 00 to 99, a 2-digit number.
     * @return a random number from 00 to 99
     */
    public static String random2Digit() {
        // Math.random() is below 1, but rounding can still give 100 (0.996 * 100 rounds to 100),
        // so min clamps the result to 99.
        String value = String.valueOf(Math.min(99, Math.round(Math.abs(Math.random()) * 100)));

        // Left-pads to two digits, so "7" becomes "07".
        while (value.length() < 2) {
            value = "0" + value;
        }

        return value;
    }

    /**
     * Generate a phone number that the given phone util considers valid.
     *
     * The minimum random data is 2 digits.
     * @param phoneUtil the phone util to use to verify that the number is valid
     * @param now timestamp to use as a starting point for the fake phone format
     * @return a valid phone number in US format
     */
    public static String validFakePhone(PhoneNumberUtils phoneUtil, Date now) {
        // Gives up after 1000 attempts and returns the last candidate even if it never validated.
        // It returns null only when PhoneNumberUtils is never reached.
        String candidate = null;

        // isValidPhone is never called with null, because the null check comes first.
        for (int i = 0; i<1000 && (candidate == null || !phoneUtil.isValidPhone(candidate)); i++) {
            candidate = fakePhone(random2Digit(), now);
        }
        return candidate;
    }


    /**
     * Get a phone number for the provided 2-digit tag value
     * @param tag 2 random digits to make the phone number
     * @param now timestamp to use as a starting point for the fake phone format
     * @return a phone number in a fake point format with the tag included, will not validate
     */
    public static String fakePhone(String tag, Date now) {
        // The last digit of the year followed by the two-digit tag forms the area code, and MMdd
        // forms the line. For a year ending in 4, March 7 and tag "42", the result is "+1
        // 442-555-0307".
        return String.format("+1 %s-555-%s",
                new SimpleDateFormat("yyyy", Locale.US).format(now).substring(3, 4) + tag,
                new SimpleDateFormat("MMdd", Locale.US).format(now));
    }


    /**
     * Get a fake testing email for the provided string tag and timestamp
     * @param tag differentiator to make the email unique, can be any string or empty ("")
     * @param now timestamp to use as a starting point for the fake email
     * @return a fake testing email, will include test in the name
     */
    public static String fakeEmail(String tag, Date now) {
        // The timestamp has one-second resolution, so two calls in the same second with the same
        // tag produce the same email.
        return String.format("test+%s%s@test.messenger.example",
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now),
                tag);
    }

    /**
     * Get a fake testing first name for the provided string tag and timestamp
     * @param tag differentiator to make the fake first name unique, can be any string or empty ("")
     * @param now timestamp to use as a starting point for the fake name
     * @return a fake name, will always include the word Test in some form
     */
    public static String fakeFirstName(String tag, Date now) {
        // Same one-second resolution as fakeEmail, so equal tags within a second give equal names.
        return String.format("ZzxTest %s%s",
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now),
                tag);
    }
    /**
     * Get a fake testing last name
     * @param tag unused
     * @param now unused
     * @return a fixed fake last name
     */
    public static String fakeLastName(String tag, Date now) {
        return "Zzx";
    }

    /**
     * Null yields the wrapper alone. Input is wrapped only when neither end already holds the
     * wrapper. If just one end does, the input is returned unchanged. A non-null input must be
     * non-empty, because its first char is read.
     */
    public static String surroundWith(String input, char wrapper) {
        if (input == null) {
            input = String.valueOf(wrapper);
        } else if (input.charAt(0) != wrapper && input.charAt(input.length() - 1) != wrapper) {
            // Room for the input plus one wrapper on each side.
            StringBuilder builder = new StringBuilder(input.length() + 2);
            if (input.charAt(0) != wrapper) {
                builder.append(wrapper);
            }
            builder.append(input);
            if (input.charAt(input.length() - 1) != wrapper) {
                builder.append(wrapper);
            }
            input = builder.toString();
        }
        return input;
    }

    /**
     * Convenience method to return a substring of the original String, given start and end indices.
     * If start or end are negative then it means 'index from end' i.e. -1 means 1 before the end of the String.
     * If end is past the end of the String it is assumed to be the length of the String.
     * 'start' falling after 'end' results in "".
     * null string input always results in null.
     *
     * Examples:
     * <pre>
     *  substring("Robert", 0, 2) -> "Ro"
     *  substring("Robert", 2, 4) -> "be"
     *  substring("Robert", -3, 6) -> "ert"
     *  substring("Robert", 2, -1) -> "ber"
     * </pre>
     *
     * @param str string to get a substring from
     * @param start index to begin the substring
     * @param end index to end the substring
     * @return the substring
     */
    public static String substring(String str, int start, int end) {
        // Negative indices are resolved first, then end is capped. The start > end test runs
        // before negatives are floored at 0. For example, substring("Robert", -10, 2) gives start
        // -4, end 2, and returns "Ro".
        if (str == null) {
            return null;
        }
        if (end < 0) {
            end = str.length() + end;
        }
        if (start < 0) {
            start = str.length() + start;
        }
        if (end > str.length()) {
            end = str.length();
        }
        // A start past the string's end lands here, because end was already capped to the length.
        if (start > end) {
            return EMPTY;
        }
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }

        return str.substring(start, end);
    }

    /**
     * Return a nice phrase like 3d for the amount of time passed between now and the passed in time.
     */
    public static String calculateElapsedTime(Date time, Context context) throws ParseException {
        // Reports only the largest whole unit. A diff of 90 minutes gives 1 hour, and 26 hours
        // gives 1 day. Anything under a minute, or a time in the future, yields time_now.
        String returnString = "";

        Date now = new Date();

        long diff = now.getTime() - time.getTime();

        // This is minutes within the hour, but it is only used when hrs is 0, so it equals the
        // total minutes there.
        int min = (int) ((diff / MINUTE_MILLIS) % 60);
        int hrs = (int) (diff / HOUR_MILLIS);
        int day = (int) (diff / DAY_MILLIS);

        if (day > 0) {
            returnString = context.getResources().getQuantityString(R.plurals.time_days_abbrev_small, day, formatInteger(day));
        } else if (hrs > 0) {
            returnString = context.getResources().getQuantityString(R.plurals.time_hours_abbrev_small, hrs, formatInteger(hrs));
        } else if (min > 0) {
            returnString = context.getResources().getQuantityString(R.plurals.time_minutes_abbrev_small, min, formatInteger(min));
        }

        if (returnString.length() == 0) {
            returnString = context.getString(R.string.time_now);
        }

        return returnString;
    }

    /**
     * Wraps the result with time_ago unless it is time_now. The match is on the localized string
     * itself.
     */
    public static String calculateElapsedTimeAgo(Date time, Context context) throws ParseException {
        String returnString = calculateElapsedTime(time, context);
        if (!context.getString(R.string.time_now).equals(returnString)) {
            returnString = context.getString(R.string.time_ago, returnString);
        }
        return returnString;
    }

    public static String normalizeEmail(String e)
    {
        // Locale.US keeps lowercasing independent of the device locale. In Turkish, for example,
        // 'I' would otherwise become a dotless i.
        return e == null ? null : e.toLowerCase(Locale.US);
    }

    /**
     * Buckets by age: under a minute shows now, under an hour shows minutes, and under a day shows
     * the clock time even if that was yesterday. Under a week shows the weekday name. Older dates
     * show "MMM d" within the same calendar year and the locale's date format otherwise. Future
     * dates fall into the now bucket.
     */
    public static String presentableDateString(Date dateVal, Context context)
    {
        Date nowDate = new Date();
        long current = nowDate.getTime();
        long time = dateVal.getTime();
        long diff = current - time;

        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.time_now);
        } else if (diff < HOUR_MILLIS) {
            long mins = diff / MINUTE_MILLIS;
            return context.getResources().getQuantityString(R.plurals.time_minutes_abbrev, (int) mins, formatInteger((int) mins));
        } else if (diff < DAY_MILLIS) {
            return DateFormat.getTimeFormat(context).format(dateVal);
        } else if (diff < WEEK_MILLIS) {
            return new SimpleDateFormat("E", Locale.getDefault()).format(dateVal);
        } else {
            // compare years first
            Calendar now = Calendar.getInstance();
            now.setTime(nowDate);
            Calendar date = Calendar.getInstance();
            date.setTime(dateVal);

            if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                return new SimpleDateFormat("MMM d", Locale.getDefault()).format(dateVal);
            } else {
                return DateFormat.getDateFormat(context).format(dateVal);
            }
        }
    }

    /**
     * Joins a collection of items together, separating by the primary separator up to the last item, which is separated by the last separator
     *
     * @param source source set of items to join
     * @param separator primary separator between elements - if null a default of {@code ", "} is used
     * @param lastSeparator separator between the last element (useful for special handling of 2 element sets) - if null, the value of {@code separator} is used
     * @return joined string
     */
    public static String joinForDisplay(Collection<String> source, String separator, String lastSeparator) {
        // incomingSize counts the items still to be written. The second-to-last item gets the last
        // separator and the final item gets none. So ["a","b","c"] with ", " and " and " gives "a,
        // b and c". One item gives "a" and an empty collection gives "".
        String primaryDivider = separator != null ? separator : ", ";
        String secondaryDivider = lastSeparator != null ? lastSeparator : primaryDivider;

        StringBuffer buffer = new StringBuffer();

        int incomingSize = source.size();
        for (String image : source) {
            buffer.append(image);
            if (incomingSize == 2) {
                buffer.append(secondaryDivider);
            } else if (incomingSize > 2) {
                buffer.append(primaryDivider);
            }

            incomingSize--;
        }

        return buffer.toString();
    }

    /**
     * Seconds are truncated. For example, 5,400,000 ms gives the hours phrase for 1 and the
     * minutes phrase for 30, joined by a space. Under one minute gives the minutes phrase for 0,
     * and negative input gives an empty string.
     */
    public static String getRelativeTimeSpanStringMinutes(Context context, long millis) {
        long hours = millis / HOUR_MILLIS;
        long minutes = (millis - hours * HOUR_MILLIS) / MINUTE_MILLIS;
        StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            int hourInt;
            // getQuantityString takes an int, so the hour count is capped at Integer.MAX_VALUE.
            if (hours > Integer.MAX_VALUE) {
                hourInt = Integer.MAX_VALUE;
            } else {
                hourInt = (int) hours;
            }

            String plural = context.getResources().getQuantityString(R.plurals.time_hours, hourInt, formatInteger(hourInt));
            builder.append(plural);
        }

        // Minutes are also shown when both parts are zero, so the result is never empty for
        // non-negative input.
        if (minutes > 0 || (minutes == 0 && hours == 0)) {
            int minuteInt;
            if (minutes > Integer.MAX_VALUE) {
                minuteInt = Integer.MAX_VALUE;
            } else {
                minuteInt = (int) minutes;
            }

            String plural = context.getResources().getQuantityString(R.plurals.time_minutes, minuteInt, formatInteger(minuteInt));

            if (hours > 0) {
                builder.append(' ');
            }
            builder.append(plural);
        }

        return builder.toString();
    }

    /**
     * DecimalFormat is not thread-safe, so each thread keeps its own. It writes amounts as the
     * payment amount is read back (BigDecimal): no grouping and "." as the decimal point, in
     * any locale.
     */
    private static ThreadLocal<DecimalFormat> CURRENCY_FORMAT = new ThreadLocal<>();

    public static DecimalFormat getCurrencyFormat() {
        DecimalFormat format = CURRENCY_FORMAT.get();
        if (format == null) {
            format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            CURRENCY_FORMAT.set(format);
        }

        return format;
    }

    private static final ThreadLocal<WithLocale<NumberFormat>> INTEGER_FORMAT = new ThreadLocal<>();

    /**
     * Note this is a thread-dependent formatter, and it changes underneath you if the locale changes.
     * @return thread-local generic {@link java.text.NumberFormat} integer instance
     */
    private static NumberFormat getIntegerFormat() {
        WithLocale<NumberFormat> format = INTEGER_FORMAT.get();
        final Locale current = Locale.getDefault();
        // Rebuilt whenever the default locale differs from the one the cached format was made
        // with.
        if (format == null || !format.locale.equals(current)) {
            format = new WithLocale<>(current, NumberFormat.getIntegerInstance(current));
            INTEGER_FORMAT.set(format);
        }

        return format.value;
    }

    public static String formatInteger(long number) {
        return getIntegerFormat().format(number);
    }

    /**
     * Orders two nullable strings ignoring case, ordering {@code null} before non-null values.
     * 
     * @return >0 if s1 > s2; 0 if s1 == s2; <0 if s1 < s2
     */
    public static int nullSafeStringCompare(String s1, String s2) {
        // XOR is true when exactly one side is null, and the null side orders first.
        if ((s1 == null) ^ (s2 == null)) {
            return (s1 == null) ? -1 : 1;
        }

        if (s1 == null && s2 == null) {
            return 0;
        }

        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Escapes HTML special characters, runs of spaces and characters outside printable ASCII.
     *
     * @return HTML-escaped string
     */
    public static String escapeHtml(CharSequence text) {
        StringBuilder out = new StringBuilder();
        withinStyle(out, text, 0, text.length());
        return out.toString();
    }

    /**
     * Writes entities for <, > and &, for code points outside printable ASCII, and for runs of
     * spaces. Everything else is copied as is.
     */
    private static void withinStyle(StringBuilder out, CharSequence text,
                                    int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                // A valid high+low surrogate pair becomes one entity. An unpaired surrogate is
                // dropped.
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        // The shifted high part can reach past 0x10000, so the pieces are
                        // added. For example, D83D DE00 gives 0x10000 + 0xF400 + 0x200 =
                        // 0x1F600, written "&#128512;".
                        int codepoint = 0x010000 + (((int) c - 0xD800) << 10)
                                + ((int) d - 0xDC00);
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                // Control characters and anything above '~' become decimal entities. For example,
                // 'é' becomes "&#233;".
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                // A run of n spaces becomes n-1 &nbsp; plus one plain space, so HTML does not
                // collapse it. For example, "a   b" becomes "a&nbsp;&nbsp; b".
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Instances are compared by identity, so only the two static values are meaningful.
     */
    public static class UnitLocale {
        public static UnitLocale Imperial = new UnitLocale();
        public static UnitLocale Metric = new UnitLocale();

        public static UnitLocale getDefault() {
            return getFrom(Locale.getDefault());
        }

        public static UnitLocale getFrom(Locale locale) {
            // Only US, LR and MM map to Imperial. Any other country, including an empty one, maps
            // to Metric.
            final String country = locale.getCountry();
            if ("US".equals(country)) {
                return Imperial;
            }
            if ("LR".equals(country)) {
                return Imperial;
            }
            if ("MM".equals(country)) {
                return Imperial;
            }
            return Metric;
        }
    }

    public static String stringLocalizedForSpeed(double meterPerSecond) {
        UnitLocale locale = UnitLocale.getDefault();
        if (locale == UnitLocale.Imperial) {
            // "#.#" keeps at most one decimal and drops a trailing zero. For example, 10 m/s gives
            // "22.4 mph" or "36 km/h".
            return new DecimalFormat("#.#").format(meterPerSecond * MPH_IN_MPS) + " mph";
        } else {
            return new DecimalFormat("#.#").format(meterPerSecond * KPH_IN_MPS) + " km/h";
        }
    }

    public static String stringLocalizedForDistance(double meters, Context context) {
        UnitLocale locale = UnitLocale.getDefault();
        if (locale == UnitLocale.Imperial) {
            // For example, 2500 m gives "2.5" before being inserted into the localized distance
            // string.
            return context.getResources().getString(R.string.distance_mi, new DecimalFormat("#.#").format(meters * TO_MI));
        } else {
            return context.getResources().getString(R.string.distance_km, new DecimalFormat("#.#").format(meters * TO_KM));
        }
    }

    /**
     * Finds the first index in the <code>haystack</code> where the <code>needle</code> occurs.
     *
     * @param haystack String to be searched for occurrences of <code>needle</code>
     * @param needle CharSequence to search for
     * @param ignoreCase If true, ignore case
     * @return Index of first occurrence of <code>needle</code>, or -1 if not found
     */
    public static int indexOf(CharSequence haystack, CharSequence needle, boolean ignoreCase) {
        // Finds each occurrence of the needle's first char, then compares the rest. An empty
        // needle matches at 0.
        int targetCount = needle.length();
        int sourceCount = haystack.length();

        if (targetCount > 0) {
            // Check for degenerate cases where needle is bigger than haystack
            if (targetCount <= sourceCount) {
                char first = needle.charAt(0);
                int max = 0;
                while ((max = indexOf(haystack, first, max, ignoreCase)) != -1) {
                    // Hit the end without finding the first letter
                    if (max + targetCount > sourceCount) {
                        return -1;
                    }

                    // i counts the needle chars matched so far. The scan stops at the first
                    // mismatch, so i == targetCount only on a full match.
                    int i = 0;
                    int j = max;

                    // Compare rest of haystack with the source
                    while (++i < targetCount && charEquals(haystack.charAt(++j), needle.charAt(i), ignoreCase));

                    // The whole value equaled the target
                    if (i == targetCount) {
                        return max;
                    }
                    // Resume searching one past this start.
                    max++;
                }
            }
        } else {
            // A target size of 0 is assigned the start of the source
            return 0 < sourceCount ? 0 : sourceCount;
        }

        // Target is bigger than haystack, or wasn't found
        return -1;
    }

    /**
     * Finds the first index in the <code>haystack</code> at or after <code>fromIndex</code>, where the <code>needle</code> occurs.
     *
     * @param haystack String to be searched for occurrences of <code>needle</code>
     * @param needle CharSequence to search for
     * @param fromIndex Offset index into the {@link CharSequence} of <code>haystack</code>
     * @param ignoreCase If true, ignore case
     * @return Index of first occurrence of <code>needle</code>, or -1 if not found
     */
    public static int indexOf(CharSequence haystack, CharSequence needle, int fromIndex, boolean ignoreCase) {
        // A negative fromIndex is treated as 0. With an empty needle, fromIndex is returned,
        // capped at the length.
        if (fromIndex < 0) fromIndex = 0;

        int targetCount = needle.length();
        int sourceCount = haystack.length();

        if (targetCount > 0) {
            // Check for degenerate cases where needle is bigger than haystack
            if (targetCount + fromIndex <= sourceCount) {
                char first = needle.charAt(0);
                int max = fromIndex;
                while ((max = indexOf(haystack, first, max, ignoreCase)) != -1) {
                    // Hit the end without finding the first letter
                    if (max + targetCount > sourceCount) {
                        return -1;
                    }

                    int i = 0;
                    int j = max;

                    // Compare rest of haystack with the source
                    while (++i < targetCount && charEquals(haystack.charAt(++j), needle.charAt(i), ignoreCase));

                    // The whole value equaled the target
                    if (i == targetCount) {
                        return max;
                    }
                    max++;
                }
            }
        } else {
            // A target size of 0 is assigned the start of the source
            return fromIndex < sourceCount ? fromIndex : sourceCount;
        }

        // Target is bigger than haystack, or wasn't found
        return -1;
    }

    /**
     * Finds the first index in the <code>haystack</code> at or after <code>fromIndex</code>,
     * where the <code>ch</code> occurs.
     *
     * @param text {@link CharSequence} target of the search operation
     * @param ch int which represents the character being searched for
     * @param fromIndex Offset index into <code>text</code> to begin target matching
     * @param ignoreCase If true, ignore case
     * @return Index of first occurrence of <code>ch</code>, or -1 if not found
     */
    public static int indexOf(CharSequence text, int ch, int fromIndex, boolean ignoreCase) {
        // Code points above 0xFFFF are searched as their two-char surrogate string. Everything
        // else is searched as a single char.
        return ch > Character.MAX_VALUE ?
                indexOfSupplementary(text, ch, fromIndex, ignoreCase) :
                    fastIndexOf(text, ch, fromIndex, ignoreCase);
    }

    /**
     * Optimized version of {@link StringUtils#indexOf(CharSequence, int, int, boolean)}.
     *
     * Handles cases where <code>text</code> isn't a {@link String}.
     *
     * @param text CharSequence target of the search operation
     * @param ch int which represents the character being searched for
     * @param fromIndex Offset index into <code>text</code> to begin target matching
     * @param ignoreCase If true, ignore case
     * @return Index of first occurrence of <code>ch</code>, or -1 if not found
     * @see StringUtils#indexOf(CharSequence, int, int, boolean)
     */
    private static int fastIndexOf(CharSequence text, int ch, int fromIndex, boolean ignoreCase) {
        // Text that can copy out its characters in one go
        if (text instanceof GetChars) {
            GetChars getChars = (GetChars)text;
            // Copies the tail in one call. fromIndex must lie within 0..length.
            char[] chars = new char[text.length() - fromIndex];
            getChars.getChars(fromIndex, text.length(), chars, 0);
            for (int i = 0; i < chars.length; i++) {
                if (charEquals(ch, chars[i], ignoreCase)) {
                    return fromIndex + i;
                }
            }
        }
        // Generic text implementation
        else {
            for (; fromIndex < text.length(); fromIndex++) {
                if (charEquals(ch, text.charAt(fromIndex), ignoreCase)) {
                    return fromIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the first index in the <code>haystack</code> at or after <code>fromIndex</code>,
     * where the <code>ch</code> occurs.
     *
     * @param text {@link CharSequence} target of the search operation
     * @param ch int which represents the character being searched for
     * @param fromIndex Offset index into <code>text</code> to begin target matching
     * @param ignoreCase If true, ignore case
     * @return Index of first occurrence of <code>ch</code>, or -1 if not found
     * @see StringUtils#indexOf(CharSequence, int, int, boolean)
     */
    private static int indexOfSupplementary(CharSequence text, int ch, int fromIndex, boolean ignoreCase) {
        // Values above the last valid code point never match.
        if (Character.isSupplementaryCodePoint(ch)) {
            char[] needle = Character.toChars(ch);
            return indexOf(text, new String(needle, 0, needle.length), fromIndex, ignoreCase);
        } else {
            return -1;
        }
    }

    /**
     * Case is folded by lowercasing each char separately.
     */
    private static boolean charEquals(char c1, char c2, boolean ignoreCase) {
        return ignoreCase ? 
                Character.toLowerCase(c1) == Character.toLowerCase(c2) : c1 == c2;
    }

    private static boolean charEquals(int c1, int c2, boolean ignoreCase) {
        return ignoreCase ? 
                Character.toLowerCase(c1) == Character.toLowerCase(c2) : c1 == c2;
    }
}
