/*
 * Replacement span that scales a subclass-supplied drawable to a height derived from the paint's
 * font metrics. It reports the scaled width for layout and draws the drawable resting on the
 * descent line. The drawable is held weakly and is reloaded through loadDrawable whenever it has
 * been cleared or collected.
 */
package com.brateria.util.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import java.lang.ref.WeakReference;

public abstract class LineHeightMatchingImageSpan extends ReplacementSpan {
	private Paint.FontMetrics fm = new Paint.FontMetrics();
	private WeakReference<Drawable> cachedDrawable;
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Drawable d = getCachedDrawable();
		Rect bounds = d.getBounds();
		paint.getFontMetrics(this.fm);
		float height = calcHeight(this.fm);
		float scale = height/bounds.height();
		return (int)Math.ceil(bounds.width() * scale);
	}
	
	protected float calcHeight(Paint.FontMetrics fm) {
		// For example, ascent -28, top -32 and descent 8 give 8 + 30 = 38; a 72×72 drawable is
		// then scaled by 38/72 and reports a width of 38.
		return fm.descent - (fm.ascent + fm.top) * .5f;
	}
	
	protected abstract Drawable loadDrawable();
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		paint.getFontMetrics(fm);
		float height = calcHeight(fm);
		Drawable d = getCachedDrawable();
		float scale = height/d.getBounds().height();
		
		
		canvas.save();
		// Moves the origin so the bottom of the scaled drawable lands at y + descent.
		canvas.translate(x, y + fm.descent - height);
		canvas.scale(scale, scale, 0, 0);
		d.draw(canvas);
		
		canvas.restore();
	}
	
	protected final void clearCachedDrawable() {
		this.cachedDrawable = null;
	}
	
	protected final Drawable getCachedDrawable() {
		Drawable d = this.cachedDrawable == null ? null : this.cachedDrawable.get();
		if(d == null) {
			d = loadDrawable();
			this.cachedDrawable = new WeakReference<Drawable>(d);
		}
		
		return d;
	}
}
