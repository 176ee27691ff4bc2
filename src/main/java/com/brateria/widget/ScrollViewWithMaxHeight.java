/*
 * ScrollView whose height is capped at a settable maximum while measuring: setMaxHeight stores the
 * cap, and onMeasure rewrites the height spec before passing it on to ScrollView.
 */
package com.brateria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithMaxHeight extends ScrollView {
  public static int WITHOUT_MAX_HEIGHT_VALUE = -1;
  private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

  public ScrollViewWithMaxHeight(Context context) {
    super(context);
  }

  public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try {
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // WITHOUT_MAX_HEIGHT_VALUE turns the cap off. An unspecified spec is capped only when a
      // max height is set; any other spec is rebuilt as AT_MOST.
      if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
        if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE) {
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        // The finally block still runs, so super measures with the capped spec, or with the
        // unchanged one when no cap is set.
        return;
      }
      if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && height > maxHeight) {
        height = maxHeight;
      }
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
      // Also stores the capped height in this view's own layout params.
      getLayoutParams().height = height;
    } catch (Exception ignored) {}
    finally {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Takes effect on the next measure pass; WITHOUT_MAX_HEIGHT_VALUE removes the cap.
   */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
