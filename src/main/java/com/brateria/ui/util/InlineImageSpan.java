/*
 * Draws an emoji-style image scaled to the surrounding text, so its height is midway between the
 * x-height and the ascent of the current paint. getSize and draw compute the same height and scale
 * from cached font metrics. Those metrics are refreshed only when the paint's typeface or metrics
 * change. A horizontal gap read from a dimension resource is added beside the image.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.brateria.util.emoji.EmojiSpan;

import im.dasher.R;

public class InlineImageSpan extends EmojiSpan {

    private final CachedMetrics cachedMetrics = new CachedMetrics();

    private final int space;

    public InlineImageSpan(Context context, int resourceId, String emojiType) {
        super(context, resourceId, emojiType);
        space = context.getResources().getDimensionPixelOffset(R.dimen.edit_inline_space);
    }

    @Override @SuppressWarnings({"SuspiciousNameCombination", "UnnecessaryLocalVariable"})
    public int getSize(
            Paint paint,
            CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        Drawable drawable = getCachedDrawable();
        int imageHeight = drawable.getBounds().height();
        int imageWidth = drawable.getBounds().width();

        CachedMetrics metrics = cachedMetrics.getOrUpdate(paint);
        float height = calcHeight(metrics);
        // Width scales by the same factor as height; e.g. a 64x64 image scaled to a 20px height
        // takes 20px plus the gap.
        float scale = height / imageHeight;

        return (int) Math.ceil(scale * imageWidth) + space;
    }

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text, int start, int end,
            float x, int top, int y, int bottom,
            Paint paint) {
        CachedMetrics metrics = cachedMetrics.getOrUpdate(paint);
        float height = calcHeight(metrics);

        Drawable drawable = getCachedDrawable();
        int imageHeight = drawable.getBounds().height();
        float scale = height / imageHeight;
        // The gap is applied on the left unless the span starts at x 0, so an image at the start
        // of a line is not indented.
        float left = x == 0 ? 0 : space;

        canvas.save();
        // y is the baseline, so translating up by the height puts the image's bottom on the
        // baseline.
        canvas.translate(x + left, y - height);
        canvas.scale(scale, scale, 0, 0);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Ascent is negative, so subtracting it adds its magnitude; e.g. an x-height of 10 and an
     * ascent of -30 give 20.
     */
    private float calcHeight(CachedMetrics metrics) {
        // Midway between the x-height and the ascent.
        return (metrics.xBounds.height() - metrics.fontMetrics.ascent) * 0.5f;
    }

    private static class CachedMetrics {
        Rect xBounds = new Rect();
        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        private Typeface typeface = null;

        /**
         * Updates cached metrics if needed given the specified paint instance, then returns this
         * instance.
         */
        CachedMetrics getOrUpdate(Paint paint) {
            if (!matches(paint)) {
                paint.getTextBounds("x", 0, 1, xBounds);
                typeface = paint.getTypeface();
                paint.getFontMetrics(fontMetrics);
            }
            return this;
        }

        private boolean matches(Paint paint) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // A null cached typeface never matches, so the first call always measures.
            return typeface != null
                    && typeface.equals(paint.getTypeface())
                    && fontMetrics.ascent == fm.ascent
                    && fontMetrics.descent == fm.descent
                    && fontMetrics.bottom == fm.bottom
                    && fontMetrics.top == fm.top;
        }
    }
}
