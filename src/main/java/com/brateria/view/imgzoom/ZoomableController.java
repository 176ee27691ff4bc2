package com.brateria.view.imgzoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Turns touch events into a pan/zoom transform matrix and reports each change to its Listener.
 */
public interface ZoomableController {
    /**
     * A simple listener interface that provides notifications when the
     * transformation matrix changes in some fashion (due to panning or
     * zooming). The caller can inspect the matrix at its discretion.
     */
    public static interface Listener {
        public void onTransformChanged(Matrix transform);
    }

    public void setEnabled(boolean enabled);
    public boolean isEnabled();
    public void setListener(Listener listener);
    public void setImageBounds(RectF imageBounds);
    public void setViewBounds(RectF viewBounds);

    public boolean onTouchEvent(MotionEvent event);
    public Matrix getTransform();
    public float getScaleFactor();
}
