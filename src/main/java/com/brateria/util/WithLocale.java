package com.brateria.util;

import java.util.Locale;

/**
 * A helper class to hold a value and the related locale.
 */
public class WithLocale<A> {
  Locale locale;
  A value;
  /**
   * The constructor is package-private, so only this package creates instances.
   */
  WithLocale(Locale locale, A value) {
    this.locale = locale;
    this.value = value;
  }
}
