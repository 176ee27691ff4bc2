package com.brateria.util;

import com.google.common.collect.Ordering;

/**
 * Treats a null on either side as equal to anything, so a compound ordering falls through to its
 * next key instead of sorting nulls first or last.
 */
public class NullsEqualOrdering<T> extends Ordering<T> {

  private final Ordering<? super T> ord;

  public NullsEqualOrdering(Ordering<? super T> ord) {
    this.ord = ord;
  }

  @Override
  public int compare(T a, T b) {
    if (a == null || b == null) {
      return 0;
    }
    return ord.compare(a, b);
  }
}
