package com.brateria.view.imgzoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.view.MotionEvent;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;

/**
 * A DraweeView that draws its image through the transform of a ZoomableController and feeds it
 * the touch events. Zooming is enabled once the final image is set.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> implements ZoomableController.Listener {

    /**
     * The image bounds are already fitted into the view, so an unzoomed image has a scale of
     * about 1 (the controller floors the image size, so it may be a little above).
     */
    private static final float ZOOMED_SCALE = 1.01f;

    private final RectF imageBounds = new RectF();
    private final RectF viewBounds = new RectF();
    private ZoomableController zoomableController;

    /**
     * Added beside the caller's own listener, which stays in place.
     */
    private final ControllerListener<Object> controllerListener = new BaseControllerListener<Object>() {
        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            if (!zoomableController.isEnabled()) {
                updateZoomableControllerBounds();
                zoomableController.setEnabled(true);
            }
        }

        @Override
        public void onRelease(String id) {
            zoomableController.setEnabled(false);
        }
    };

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public void setZoomableController(ZoomableController zoomableController) {
        if (this.zoomableController != null) {
            this.zoomableController.setListener(null);
        }
        this.zoomableController = zoomableController;
        zoomableController.setListener(this);
    }

    @Override
    public void setController(DraweeController controller) {
        DraweeController old = getController();
        if (old instanceof AbstractDraweeController) {
            ((AbstractDraweeController) old).removeControllerListener(controllerListener);
        }
        if (controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).addControllerListener(controllerListener);
        }
        super.setController(controller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        Matrix transform = zoomableController.getTransform();
        if (transform != null) {
            canvas.concat(transform);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomableController.isEnabled() && zoomableController.onTouchEvent(event)) {
            // A zoomed image pans instead of letting the pager swipe.
            if (zoomableController.getScaleFactor() > ZOOMED_SCALE) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateZoomableControllerBounds();
    }

    @Override
    public void onTransformChanged(Matrix transform) {
        invalidate();
    }

    private void updateZoomableControllerBounds() {
        viewBounds.set(0, 0, getWidth(), getHeight());
        zoomableController.setViewBounds(viewBounds);
        getHierarchy().getActualImageBounds(imageBounds);
        zoomableController.setImageBounds(imageBounds);
    }
}
