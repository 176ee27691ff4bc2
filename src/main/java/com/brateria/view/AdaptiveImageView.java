/*
 * Sizes an ImageView so its drawable fills the width the parent offers, with a height that keeps
 * the drawable's intrinsic aspect ratio. The parent's height constraint is ignored whenever a
 * drawable is set. Without a drawable, measuring falls back to the standard ImageView rules.
 */
package com.brateria.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Render the image defined, stretched to the width of the div taking into account that the aspect ratios remain
 * unchanged.
 */
public class AdaptiveImageView extends ImageView {

  public AdaptiveImageView(Context context) {
    super(context);
  }

  public AdaptiveImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdaptiveImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable drawable = getDrawable();
    if (drawable != null) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // The height is the offered width scaled by the intrinsic height over width, rounded up. For
      // example, a width of 300 with a 200x100 drawable gives ceil(300 * 100 / 200) = 150.
      int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
      setMeasuredDimension(width, height);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
