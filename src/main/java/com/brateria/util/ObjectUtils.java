/*
 * Null-tolerant equality and hashing helpers for equals and hashCode implementations. hash
 * combines the values in order through Arrays.hashCode.
 */
package com.brateria.util;

import java.util.Arrays;

public final class ObjectUtils {

  /**
   * Null-safe equality: two nulls are equal.
   */
  public static boolean equals(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public static int hash(Object... values) {
    return Arrays.hashCode(values);
  }

  private ObjectUtils() {}
}
