/*
 * Paints a solid background over its whole bounds and draws a wrapped drawable at its intrinsic
 * size, centered on top. A bounds change recomputes where the content goes, draw paints the
 * background and then the content, and alpha and color filter go to both layers.
 */
package com.brateria.ui.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Drawable that fills its bounds with a background color and draws the given drawable centered on top.
 */
public class CenterPlaceholderDrawable extends Drawable {

    private final Drawable contentDrawable;
    private final int backgroundColor;
    private final Paint backgroundPaint;
    /**
     * Scratch rectangle reused to receive the centered placement for the content drawable.
     */
    private final Rect dRect = new Rect();

    public CenterPlaceholderDrawable(Drawable contentDrawable, int backgroundColor) {
        this.contentDrawable = contentDrawable;
        this.backgroundColor = backgroundColor;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // Centers a box of the content's intrinsic size within bounds; e.g. a 24x24 icon in
        // 0,0-100,60 lands at 38,18-62,42.
        Gravity.apply(Gravity.CENTER, contentDrawable.getIntrinsicWidth(), contentDrawable.getIntrinsicHeight(), bounds, dRect);
        contentDrawable.setBounds(dRect);
    }

    @Override public int getOpacity() {
        int backgroundOpacity;
        int backgroundAlpha = Color.alpha(backgroundColor);
        // Background alpha 0 maps to TRANSPARENT, 255 to OPAQUE, anything else to TRANSLUCENT;
        // resolveOpacity then combines this with the content's opacity.
        if (backgroundAlpha == 0) backgroundOpacity = PixelFormat.TRANSPARENT;
        else if (backgroundAlpha == 255) backgroundOpacity = PixelFormat.OPAQUE;
        else backgroundOpacity = PixelFormat.TRANSLUCENT;

        return resolveOpacity(contentDrawable.getOpacity(), backgroundOpacity);
    }

    @Override public void draw(Canvas canvas) {
        // Background goes first so the content is painted over it.
        canvas.drawRect(getBounds(), backgroundPaint);
        contentDrawable.draw(canvas);
    }

    @Override public void setAlpha(int alpha) {
        contentDrawable.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        contentDrawable.setColorFilter(colorFilter);
        backgroundPaint.setColorFilter(colorFilter);
    }
}
