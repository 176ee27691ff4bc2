/*
 * Adapts the zoom logic inherited from TouchImageViewSurrogate into a ZoomableController that has
 * no image view of its own. The image bounds stand in for the drawable's intrinsic size. Each
 * matrix passed to setImageMatrix is stored and pushed to the listener, and clicks and animation
 * frames go through the listener when it is a View. Callers set view and image bounds, feed
 * MotionEvents to onTouchEvent, and read the last matrix through getTransform or getScaleFactor.
 */
package com.brateria.view.imgzoom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class CustomZoomableController extends TouchImageViewSurrogate implements ZoomableController {
    private boolean enabled = false;
    private Listener listener = null;
    private RectF imageBounds = null;
    private Matrix imageMatrix;

    public CustomZoomableController(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBounds(RectF imageBounds) {
        // An empty rectangle clears the bounds, so both intrinsic-size getters then report 0.
        if(imageBounds.isEmpty()) {
            this.imageBounds = null;
        } else {
            this.imageBounds = imageBounds;
        }

        savePreviousImageValues();
        fitImageToView();
    }

    @Override
    public void setViewBounds(RectF bounds) {
        // Empty view bounds are passed up as null, matching the handling of empty image bounds.
        super.setViewBounds(bounds.isEmpty() ? null : bounds);
    }

    @Override
    public float getScaleFactor() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // Only the X scale entry is read; a matrix scaled by 2.5 on both axes returns 2.5.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No View exists here, so the inherited touch listener receives null as its view argument.
        return privateOnTouchListener.onTouch(null, event);
    }

    @Override
    int getDrawableIntrinsicWidth() {
        // Floors the float width, so 640.7 becomes 640.
        return imageBounds != null ? (int) Math.floor(imageBounds.width()) : 0;
    }

    @Override
    int getDrawableIntrinsicHeight() {
        return imageBounds != null ? (int) Math.floor(imageBounds.height()) : 0;
    }

    @Override
    void setImageMatrix(Matrix matrix) {
        this.imageMatrix = matrix;

        // The same matrix object is passed to the listener and later returned by getTransform.
        if(listener != null)
            listener.onTransformChanged(matrix);
    }

    @Override
    public Matrix getTransform() {
        return imageMatrix;
    }

    @Override
    boolean performClick() {
        // Forwards the click only when the listener is also a View; otherwise it reports false.
        return listener instanceof View ? ((View) listener).performClick() : false;
    }

    @Override
    boolean performLongClick() {
        return listener instanceof View ? ((View) listener).performLongClick() : false;
    }

    @Override
    void postOnAnimation(Runnable runnable) {
        if(listener instanceof View) {
            View listenerAsView = (View) listener;
            // Below API 16 the runnable is posted with a fixed 16 ms delay instead; with a
            // non-View listener nothing is posted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) postOnAnimationJellyBean(listenerAsView, runnable);
            else listenerAsView.postDelayed(runnable, 16);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void postOnAnimationJellyBean(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
