/*
 * Draws a filled circle in the given color with white bold initials centered in it. The text size
 * and measured text bounds are recomputed whenever the bounds or the initials change, and draw
 * uses them to place the text. Alpha and color filter are applied to both paints and kept for the
 * getters.
 */
package com.brateria.ui.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class InitialsDrawable extends Drawable {
    private Paint circlePaint;
    private Paint textPaint;
    private String initials;
    private Rect textBounds = new Rect();
    private int alpha = 255;
    private ColorFilter colorFilter;

    public InitialsDrawable(String initials, int color) {
        this.initials = initials;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Re-measures with the current bounds so textBounds matches the new string, then requests a
     * redraw.
     */
    protected void setInitials(String initials) {
        this.initials = initials;
        Rect bounds = getBounds();
        if (bounds != null) {
            onBoundsChange(bounds);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // Radius is half the shorter side, so the circle fits inside non-square bounds.
        float radius = Math.min(bounds.width(), bounds.height()) * 0.5f;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        // drawText takes a baseline, so adding half the measured text height lowers the glyphs to
        // sit roughly centered vertically.
        canvas.drawText(initials, centerX, centerY + textBounds.height() * 0.5f, textPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float diameter = Math.min(bounds.width(), bounds.height());
        // Text size is 17/40 of the diameter; e.g. 80px bounds give 34px text.
        textPaint.setTextSize(diameter * 17f / 40f);
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
