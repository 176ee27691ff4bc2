/*
 * Provides a link span that draws with the surrounding text's paint, adding no underline or link
 * colour.
 */
package com.brateria.ui.util;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class UnstyledURLSpan extends URLSpan {
  public UnstyledURLSpan(String url) {
    super(url);
  }

  public UnstyledURLSpan(Parcel src) {
    super(src);
  }

  /**
   * Leaving this empty skips URLSpan's styling; clicking still follows the URL.
   */
  @Override
  public void updateDrawState(TextPaint ds) {
  }
}
