/*
 * Holds the zoom and pan state for an image in a view and turns touch input into a new Matrix. The
 * touch listener gives every event to a ScaleGestureDetector and a GestureDetector, and handles
 * one-finger drags itself. Pinches scale around their focus. Flings and double-tap zooms run as
 * Runnables that reschedule themselves through postOnAnimation. All paths share matrix, the
 * scratch array m and normalizedScale, and each path ends in fixTrans or fixScaleTrans so the
 * image cannot be moved past its edges. fitImageToView does nothing until setViewBounds has given
 * a size and the drawable reports one.
 */
package com.brateria.view.imgzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

/**
 * The zoom/pan engine of a touch image view, without the ImageView: it keeps a Matrix that fits the
 * image into the view bounds (centred), and changes it on pinch, drag, fling and double tap. The
 * subclass supplies the image size and receives every new matrix through setImageMatrix.
 */
public abstract class TouchImageViewSurrogate {
    /**
     * Scales here are relative to the fitted image: 1 means the whole image just fits the view,
     * and 3 means three times that size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    // Pinching may overshoot the limits a little; the image then animates back.
    private static final float SUPER_MIN_SCALE = MIN_SCALE * .75f;
    private static final float SUPER_MAX_SCALE = MAX_SCALE * 1.25f;
    /**
     * Kept as a float so the elapsed-time division in DoubleTapZoom gives a fraction.
     */
    private static final float ZOOM_TIME_MS = 500;

    /**
     * Only NONE, DRAG and FLING let the touch listener handle raw events. A new down cancels a
     * fling.
     */
    private enum State { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM }

    private final Context context;
    private final Matrix matrix = new Matrix();
    private final Matrix prevMatrix = new Matrix();
    /**
     * Scratch buffer shared by every method. It holds matrix values only right after a getValues
     * call.
     */
    private final float[] m = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private State state = State.NONE;
    /**
     * Kept between SUPER_MIN_SCALE and SUPER_MAX_SCALE by scaleImage.
     */
    private float normalizedScale = 1f;
    /**
     * Kept so that a new down or a new fling can stop the running fling.
     */
    private Fling fling;

    private int viewWidth, viewHeight, prevViewWidth, prevViewHeight;
    // Size of the image when it fits the view at normalizedScale 1.
    private float matchViewWidth, matchViewHeight, prevMatchViewWidth, prevMatchViewHeight;

    protected final View.OnTouchListener privateOnTouchListener = new View.OnTouchListener() {
        private final PointF last = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event, so pinch and tap gestures are recognised even while
            // this method treats the events as a drag.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());

            // During a pinch or an animated zoom, raw moves are left to the detectors.
            if (state == State.NONE || state == State.DRAG || state == State.FLING) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        if (fling != null) fling.cancelFling();
                        state = State.DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == State.DRAG) {
                            // On an axis where the image fits inside the view, the finger's delta
                            // is dropped. For example, an 800 px wide image in a 1080 px view
                            // cannot move sideways.
                            float fixTransX = getFixDragTrans(curr.x - last.x, viewWidth, getImageWidth());
                            float fixTransY = getFixDragTrans(curr.y - last.y, viewHeight, getImageHeight());
                            matrix.postTranslate(fixTransX, fixTransY);
                            // Pulls back any part of the move that would uncover empty space past
                            // an image edge.
                            fixTrans();
                            last.set(curr);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any finger ends the drag. Moves are then ignored until the next
                        // down.
                        state = State.NONE;
                        break;
                }
            }

            // The matrix is handed over on every event, even when it has not changed.
            setImageMatrix(matrix);
            return true;
        }
    };

    public TouchImageViewSurrogate(Context context) {
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Returns 0 when there is no drawable, and fitImageToView then does nothing.
     */
    abstract int getDrawableIntrinsicWidth();

    abstract int getDrawableIntrinsicHeight();

    abstract void setImageMatrix(Matrix matrix);

    abstract boolean performClick();

    abstract boolean performLongClick();

    /**
     * Runs the runnable on the next animation frame. DoubleTapZoom and Fling call it again on
     * themselves until they finish.
     */
    abstract void postOnAnimation(Runnable runnable);

    /**
     * Null bounds mean the view has no size yet.
     */
    public void setViewBounds(RectF bounds) {
        // Fractional bounds are truncated to whole pixels.
        viewWidth = bounds == null ? 0 : (int) bounds.width();
        viewHeight = bounds == null ? 0 : (int) bounds.height();
        fitImageToView();
    }

    /**
     * Remembers the current matrix and sizes, so fitImageToView can keep the zoom and the centre
     * of the visible part when the view or image size changes.
     */
    void savePreviousImageValues() {
        // Without a view size there is nothing worth keeping, so the earlier saved values stay.
        if (viewHeight != 0 && viewWidth != 0) {
            prevMatrix.set(matrix);
            prevMatchViewWidth = matchViewWidth;
            prevMatchViewHeight = matchViewHeight;
            prevViewWidth = viewWidth;
            prevViewHeight = viewHeight;
        }
    }

    /**
     * Fits the image into the view, centred. When zoomed, the zoom is kept and the matrix is
     * moved so the same part of the image stays in the middle.
     */
    void fitImageToView() {
        int drawableWidth = getDrawableIntrinsicWidth();
        int drawableHeight = getDrawableIntrinsicHeight();
        // With any size at 0 no fit can be computed, so the matrix is left as it was.
        if (drawableWidth == 0 || drawableHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // The fit scale is the smaller of the two ratios. A 2000x1000 image in a 1000x1000 view
        // gives min(0.5, 1) = 0.5, which leaves 500 px of spare height.
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float redundantXSpace = viewWidth - scale * drawableWidth;
        float redundantYSpace = viewHeight - scale * drawableHeight;
        // The matchView sizes are the fitted image size: 1000 by 500 in that example.
        matchViewWidth = viewWidth - redundantXSpace;
        matchViewHeight = viewHeight - redundantYSpace;

        // When not zoomed, the image is scaled and centred, with the spare space split evenly: 250
        // px above and 250 px below in the example.
        if (normalizedScale == 1f) {
            matrix.setScale(scale, scale);
            matrix.postTranslate(redundantXSpace / 2, redundantYSpace / 2);
        } else {
            // If nothing was saved yet, the current matrix and the sizes just computed are taken
            // as the previous values.
            if (prevMatchViewWidth == 0 || prevMatchViewHeight == 0) {
                savePreviousImageValues();
            }
            prevMatrix.getValues(m);
            // The scale is rebuilt from the new fitted size and the kept zoom, while the
            // translation still comes from prevMatrix.
            m[Matrix.MSCALE_X] = matchViewWidth / drawableWidth * normalizedScale;
            m[Matrix.MSCALE_Y] = matchViewHeight / drawableHeight * normalizedScale;
            float transX = m[Matrix.MTRANS_X];
            float transY = m[Matrix.MTRANS_Y];
            translateMatrixAfterResize(Matrix.MTRANS_X, transX, prevMatchViewWidth * normalizedScale, getImageWidth(),
                    prevViewWidth, viewWidth, drawableWidth);
            translateMatrixAfterResize(Matrix.MTRANS_Y, transY, prevMatchViewHeight * normalizedScale, getImageHeight(),
                    prevViewHeight, viewHeight, drawableHeight);
            matrix.setValues(m);
        }
        fixTrans();
        setImageMatrix(matrix);
    }

    /**
     * Sets one translation entry of m for the resized image. The image is centred if it is smaller
     * than the view, or if its translation was positive. Otherwise it is placed so the image point
     * that sat at the old view centre lands at the new view centre.
     */
    private void translateMatrixAfterResize(int axis, float trans, float prevImageSize, float imageSize,
            int prevViewSize, int viewSize, int drawableSize) {
        if (imageSize < viewSize) {
            m[axis] = (viewSize - drawableSize * m[Matrix.MSCALE_X]) * 0.5f;
        } else if (trans > 0) {
            m[axis] = -((imageSize - viewSize) * 0.5f);
        } else {
            // percentage is the fraction of the old image that sat at the old view centre. With
            // trans -500, an old view of 1000 and an old image of 2000 it is (500 + 500) / 2000 =
            // 0.5. A new image of 3000 in an 800 view then gets translation -(1500 - 400) = -1100.
            float percentage = (Math.abs(trans) + 0.5f * prevViewSize) / prevImageSize;
            m[axis] = -(percentage * imageSize - viewSize * 0.5f);
        }
    }

    /**
     * The displayed size is the fitted size multiplied by the zoom.
     */
    private float getImageWidth() {
        return matchViewWidth * normalizedScale;
    }

    private float getImageHeight() {
        return matchViewHeight * normalizedScale;
    }

    /**
     * Keeps the image edges on or outside the view edges, or the whole image inside the view when
     * it is smaller.
     */
    private void fixTrans() {
        // m is reloaded first because other code may have left other values in it.
        matrix.getValues(m);
        float fixTransX = getFixTrans(m[Matrix.MTRANS_X], viewWidth, getImageWidth());
        float fixTransY = getFixTrans(m[Matrix.MTRANS_Y], viewHeight, getImageHeight());
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * As fixTrans, and centres the image on an axis where it is smaller than the view.
     */
    private void fixScaleTrans() {
        fixTrans();
        matrix.getValues(m);
        // fixTrans alone lets a small image rest anywhere inside the view, so after a zoom it is
        // centred on that axis.
        if (getImageWidth() < viewWidth) {
            m[Matrix.MTRANS_X] = (viewWidth - getImageWidth()) / 2;
        }
        if (getImageHeight() < viewHeight) {
            m[Matrix.MTRANS_Y] = (viewHeight - getImageHeight()) / 2;
        }
        matrix.setValues(m);
    }

    /**
     * Returns the shift that brings trans back into the allowed range, or 0 if it is already
     * inside. Content of 1500 in a 1000 view may sit between -500 and 0, so trans 100 gives -100
     * and trans -700 gives 200. Smaller content may sit between 0 and viewSize - contentSize,
     * which keeps it wholly visible.
     */
    private static float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;
        return 0;
    }

    private static float getFixDragTrans(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    /**
     * Multiplies the zoom by deltaScale around the focus and clamps normalizedScale to the limits,
     * shrinking deltaScale to match the clamp. For example, at zoom 3 with a factor of 1.5 and
     * overshoot allowed, the zoom stops at 3.75 and the matrix is scaled by 1.25.
     */
    private void scaleImage(double deltaScale, float focusX, float focusY, boolean allowOvershoot) {
        float lowerScale = allowOvershoot ? SUPER_MIN_SCALE : MIN_SCALE;
        float upperScale = allowOvershoot ? SUPER_MAX_SCALE : MAX_SCALE;
        float origScale = normalizedScale;
        normalizedScale *= deltaScale;
        if (normalizedScale > upperScale) {
            normalizedScale = upperScale;
            deltaScale = upperScale / origScale;
        } else if (normalizedScale < lowerScale) {
            normalizedScale = lowerScale;
            deltaScale = lowerScale / origScale;
        }
        matrix.postScale((float) deltaScale, (float) deltaScale, focusX, focusY);
        fixScaleTrans();
    }

    /**
     * Maps a view point to drawable pixels using only translation and displayed size. This holds
     * because matrix only ever receives scale and translate operations.
     */
    private PointF transformCoordTouchToBitmap(float x, float y) {
        matrix.getValues(m);
        float finalX = (x - m[Matrix.MTRANS_X]) * getDrawableIntrinsicWidth() / getImageWidth();
        float finalY = (y - m[Matrix.MTRANS_Y]) * getDrawableIntrinsicHeight() / getImageHeight();
        return new PointF(finalX, finalY);
    }

    /**
     * The inverse of transformCoordTouchToBitmap: it maps a drawable point to its current place in
     * the view.
     */
    private PointF transformCoordBitmapToTouch(float bx, float by) {
        matrix.getValues(m);
        float finalX = m[Matrix.MTRANS_X] + getImageWidth() * (bx / getDrawableIntrinsicWidth());
        float finalY = m[Matrix.MTRANS_Y] + getImageHeight() * (by / getDrawableIntrinsicHeight());
        return new PointF(finalX, finalY);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // ZOOM stops the touch listener from dragging while two fingers move.
            state = State.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            state = State.NONE;
            // After a pinch that overshot, the zoom animates back into MIN_SCALE to MAX_SCALE
            // around the view centre. For example, 3.5 returns to 3.
            float targetZoom = Math.max(MIN_SCALE, Math.min(MAX_SCALE, normalizedScale));
            if (targetZoom != normalizedScale) {
                postOnAnimation(new DoubleTapZoom(targetZoom, viewWidth / 2, viewHeight / 2, true));
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only taps confirmed not to start a double tap become the view's click.
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (fling != null) fling.cancelFling();
            // Velocities are truncated to whole pixels per second for the OverScroller.
            fling = new Fling((int) velocityX, (int) velocityY);
            postOnAnimation(fling);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The detectors run before the listener sets DRAG on the second down, so state is
            // still NONE after a plain double tap. Any gesture or animation in progress makes the
            // double tap be ignored.
            if (state != State.NONE) return false;
            // At exactly the minimum zoom it goes to the maximum. At any other zoom it goes back
            // to the minimum.
            float targetZoom = normalizedScale == MIN_SCALE ? MAX_SCALE : MIN_SCALE;
            postOnAnimation(new DoubleTapZoom(targetZoom, e.getX(), e.getY(), false));
            return true;
        }
    }

    /**
     * Animates the zoom to targetZoom, moving the touched image point to the view centre.
     */
    private class DoubleTapZoom implements Runnable {
        private final long startTime = System.currentTimeMillis();
        private final float startZoom = normalizedScale;
        private final float targetZoom;
        private final float bitmapX, bitmapY;
        private final boolean allowOvershoot;
        private final PointF startTouch;
        private final PointF endTouch;
        private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        /**
         * Setting ANIMATE_ZOOM here blocks dragging as soon as the animation is queued. The focus
         * is stored as a drawable point, and the animation moves that point toward the view
         * centre.
         */
        DoubleTapZoom(float targetZoom, float focusX, float focusY, boolean allowOvershoot) {
            state = State.ANIMATE_ZOOM;
            this.targetZoom = targetZoom;
            this.allowOvershoot = allowOvershoot;
            PointF bitmapPoint = transformCoordTouchToBitmap(focusX, focusY);
            bitmapX = bitmapPoint.x;
            bitmapY = bitmapPoint.y;
            startTouch = transformCoordBitmapToTouch(bitmapX, bitmapY);
            endTouch = new PointF(viewWidth / 2, viewHeight / 2);
        }

        @Override
        public void run() {
            // t runs from 0 to 1 over ZOOM_TIME_MS, eased at both ends. Halfway through, at 250
            // ms, it is 0.5.
            float t = interpolator.getInterpolation(Math.min(1f, (System.currentTimeMillis() - startTime) / ZOOM_TIME_MS));
            double zoom = startZoom + t * (targetZoom - startZoom);
            // Scaling by the ratio of wanted zoom to current zoom leaves normalizedScale at the
            // interpolated value. For example, start 1, target 3 and t 0.5 give 2.
            scaleImage(zoom / normalizedScale, bitmapX, bitmapY, allowOvershoot);

            // The drawable point moves along a straight line toward the view centre. fixScaleTrans
            // may then hold it back at an image edge.
            float targetX = startTouch.x + t * (endTouch.x - startTouch.x);
            float targetY = startTouch.y + t * (endTouch.y - startTouch.y);
            PointF curr = transformCoordBitmapToTouch(bitmapX, bitmapY);
            matrix.postTranslate(targetX - curr.x, targetY - curr.y);
            fixScaleTrans();
            setImageMatrix(matrix);

            // The animation reschedules itself until t reaches 1, then frees the state for new
            // gestures.
            if (t < 1f) {
                postOnAnimation(this);
            } else {
                state = State.NONE;
            }
        }
    }

    private class Fling implements Runnable {
        /**
         * Set to null once the scroll has ended, which also makes cancelFling do nothing.
         */
        private OverScroller scroller;
        private int currX, currY;

        Fling(int velocityX, int velocityY) {
            state = State.FLING;
            scroller = new OverScroller(context);
            matrix.getValues(m);
            int startX = (int) m[Matrix.MTRANS_X];
            int startY = (int) m[Matrix.MTRANS_Y];
            int minX, maxX, minY, maxY;
            // On an axis where the image is larger than the view, the fling range runs from
            // showing one edge to showing the other. Otherwise the range is just the start
            // position, so that axis stays still.
            if (getImageWidth() > viewWidth) {
                minX = viewWidth - (int) getImageWidth();
                maxX = 0;
            } else {
                minX = maxX = startX;
            }
            if (getImageHeight() > viewHeight) {
                minY = viewHeight - (int) getImageHeight();
                maxY = 0;
            } else {
                minY = maxY = startY;
            }
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            // currX and currY hold the last applied position, so each frame translates the matrix
            // by the difference only.
            currX = startX;
            currY = startY;
        }

        void cancelFling() {
            if (scroller != null) {
                state = State.NONE;
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // Rescheduling stops once the scroller has finished or has been cancelled.
            if (scroller.isFinished()) {
                scroller = null;
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                matrix.postTranslate(newX - currX, newY - currY);
                currX = newX;
                currY = newY;
                fixTrans();
                setImageMatrix(matrix);
                postOnAnimation(this);
            }
        }
    }
}
