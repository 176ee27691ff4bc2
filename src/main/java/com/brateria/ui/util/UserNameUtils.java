/*
 * Derives display initials and full names from first and last names. The result depends on script.
 * When both names use only Latin blocks, it gives up to two initials. Otherwise it gives one
 * initial, taken from the first name if possible. The nested Main runs these rules over
 * tab-separated input.
 */
package com.brateria.ui.util;

import com.brateria.util.IoUtils;
import com.brateria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserNameUtils {

  /**
   * Group 1 captures the first letter or digit that starts a word or follows a character that is
   * not a letter or digit. In "anne-marie" that is 'a', and in "  bob" it is 'b'.
   */
  private static final Pattern INITIAL = Pattern.compile(
      "(?:\\b|[^\\p{Ll}\\p{Lu}\\p{Lt}\\p{Lo}\\p{Nd}])([\\p{Ll}\\p{Lu}\\p{Lt}\\p{Lo}\\p{Nd}])");

  /**
   * Matches any character that is not a control, mark, punctuation, symbol or separator and lies
   * outside the listed Latin blocks, such as a CJK ideograph.
   */
  private static final Pattern NONLATIN = Pattern.compile(
      "[^\\p{C}\\p{M}\\p{P}\\p{S}\\p{Z}\\p{InBASIC_LATIN}\\p{InLATIN_1_SUPPLEMENT}\\p{InLATIN_EXTENDED_A}\\p{InLATIN_EXTENDED_ADDITIONAL}\\p{InLATIN_EXTENDED_B}\\p{InLATIN_EXTENDED_C}\\p{InLATIN_EXTENDED_D}]");

  public static String toInitials(String firstName, String lastName) {
    // For Latin names, "john" and "smith" give "JS" and a lone last name gives its initial. For
    // other scripts, only one initial is returned. "?" means no letter or digit was found in
    // either name.
    if (isLatinScript(firstName, lastName)) {
      String fi = initialOf(firstName);
      String li = initialOf(lastName);
      if (fi != null && li != null) {
        return fi + li;
      } else if (fi != null) {
        return fi;
      } else if (li != null) {
        return li;
      }
    } else {
      String fi = initialOf(firstName);
      if (fi != null) {
        return fi;
      }
      fi = initialOf(lastName);
      if (fi != null) {
        return fi;
      }
    }

    return "?";
  }

  /**
   * Joins the non-blank parts with one space and returns null when both are blank.
   */
  private static String toName(String firstName, String lastName) {
    String name = "";
    if (!StringUtils.isBlank(firstName)) {
      name += firstName;
    }
    if (!StringUtils.isBlank(lastName)) {
      if (!StringUtils.isBlank(name)) {
        name += " ";
      }
      name += lastName;
    }
    return StringUtils.isBlank(name) ? null : name;
  }

  private static String initialOf(String str) {
    if (str != null) {
      Matcher m = INITIAL.matcher(str);
      if (m.find()) {
        // Uppercases with the device's default locale, so the same letter can map differently
        // under different locales.
        return m.group(1).toUpperCase(Locale.getDefault());
      }
    }

    return null;
  }

  private static boolean isLatinScript(String first, String last) {
    // A null name counts as Latin, so a name with only one part falls back to that part's script.
    return (first == null || !NONLATIN.matcher(first).find()) && (last == null || !NONLATIN.matcher(last).find());
  }

  /**
   * Reads tab-separated lines (id, first name, last name or NULL) from stdin
   * and prints the full name and initials for each.
   */
  public static class Main {
    public static void main(String[] args) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, IoUtils.UTF_8));

      int brokenCount = 0;
      try {
        final Pattern pattern = Pattern.compile("\t");
        String line;

        while ((line = in.readLine()) != null) {
          // A limit of 3 keeps any tabs after the second one inside the last-name field; split[0]
          // is not used.
          final String[] split = pattern.split(line, 3);

          final String firstName = split[1];
          final String lastName = "NULL".equals(split[2]) ? null : split[2];

          final String fullName = toName(firstName, lastName);
          final String initials = toInitials(firstName, lastName);
          // "?" is the fallback from toInitials, so this counts lines from which no initial could
          // be derived.
          if ("?".equals(initials)) {
            brokenCount++;
          }

          System.out.println(fullName + "\t" + initials);
        }
      } finally {
        IoUtils.closeQuietly(in);
      }

      System.err.println("brokenCount=" + brokenCount);
      System.exit(0);
    }
  }

}
