/*
 * Builds the map body of a chat post. A fixed-height ImageView is handed to StaticMapRender along
 * with the context's "map" object, then wrapped in a FrameLayout with a rounded overlay. When the
 * context has no map object or no renderer is given, an error text view is returned instead.
 * Undelivered posts are dimmed.
 */
package com.brateria.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.tmpl.MapTag;
import com.brateria.util.Log;
import com.brateria.util.Stopwatch;

import im.dasher.R;

public class PostMapRender {

    private final static String TAG = PostMapRender.class.getSimpleName();
    /**
     * Pixel height for map images. It starts at -1 and is resolved from the first context passed
     * in, then reused by later calls.
     */
    private static int mapHeight = -1;

    private static void logDebug(final String msg) {
        Log.d(TAG, msg);
    }

    public static View readMap(final MapTag mapTag, final Context context, final Post post, StaticMapRender mapRender) {
        final Stopwatch stopwatch = new Stopwatch();
        View view;

        // A post without a map object renders an error text instead of a map.
        if (!post.getContext().has("map") || !post.getContext().get("map").isJsonObject()) {
            final String msg = "Map tag with null map object in context: " + post.getContext().toString();
            Log.e("PostRender", msg);
            view = PostRender.createSimpleTextView("Error creating this map", context, null, Color.BLACK, false);
        } else if (mapRender == null) {
            final String msg = "MapRender is null";
            Log.e("PostRender", msg);
            view = PostRender.createSimpleTextView("Error creating this map", context, null, Color.BLACK, false);
        } else {

            // Resolved only once, because the value is static and -1 marks it as not yet read.
            if (mapHeight < 0) {
                mapHeight = context.getResources().getDimensionPixelSize(R.dimen.post_map_height);
            }

            final ImageView mapView = new ImageView(context);
            final ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapHeight);
            mapView.setLayoutParams(lp);
            mapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mapView.setOnClickListener(new MapOnClick(post));
            // The renderer fills mapView itself. The post's uuid and update time are passed along
            // with the map object.
            mapRender.processMap(post, post.getContext().getAsJsonObject("map"), post.getUuid(), post.getUpdatedAt(), mapView);
            // No alpha reset is needed for delivered posts because mapView is a new view on every
            // call.
            if (post.getDeliveryStatus() != PostDeliveryStatus.POST_DELIVERED) {
                final Resources res = context.getResources();
                final float value = res.getFraction(R.fraction.pending_alpha, 1, 1);
                ViewCompat.setAlpha(mapView, value);
            }

            logDebug("readMap elapsedTimeMs " + stopwatch.elapsedMs());

            // The map is wrapped in a FrameLayout so the rounded overlay can sit on top of it.
            view = new FrameLayout(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ((ViewGroup) view).addView(mapView);
            PostRender.addRoundedRectOverlay((FrameLayout) view);
        }
        return view;
    }
}
