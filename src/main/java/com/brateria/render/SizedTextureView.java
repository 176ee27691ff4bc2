/*
 * A transparent TextureView that sizes itself from a fixed content size. Measuring is delegated to
 * PostGifVideoRender.measureVideoView, which gets that size and the parent's measure specs.
 */
package com.brateria.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.TextureView;

import com.brateria.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class SizedTextureView extends TextureView {
    /**
     * Content size, copied in the constructor so later changes to the caller's Point do not affect
     * it.
     */
    Point wh;

    public SizedTextureView(Context context, Point size) {
        super(context);
        this.wh = new Point(size);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is exactly the point returned, and the content size itself never
        // changes.
        final Point point = PostGifVideoRender.measureVideoView(wh, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(point.x, point.y);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d("SizedTextureView", "onDetachedFromWindow");
    }

}
