/*
 * Renders marker images with Canvas onto ARGB_8888 bitmaps and wraps them as BitmapDescriptors.
 * Each public method builds on circle, which paints a ring and fills it with an image, initials or
 * a plain colour; pin sets such a circle on a pointer, and dot draws a small ringed disc. One
 * instance holds the density and two colours read at creation, and the three descriptors that take
 * no arguments are built once and reused.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import im.dasher.R;

/**
 * Draws the map marker images: round on-my-way markers (avatar or initials in a ring of the user's
 * colour, grey once inactive), where-am-I pins (the same circle on a pointer) and place markers
 * (a pin for the picked place, a dot otherwise). The images that depend on nothing are cached.
 */
public class MapMarkers {

    private static final float MARKER_DP = 40;
    private static final float RING_DP = 3;
    private static final float POINTER_DP = 10;
    private static final float DOT_DP = 16;

    /**
     * Created from the first context passed in; later contexts are ignored, so density and colours
     * stay those of the first call.
     */
    private static MapMarkers instance;

    private final float density;
    private final int colorActive;
    private final int colorInactive;

    private BitmapDescriptor poiPin;
    private BitmapDescriptor poiDot;
    private BitmapDescriptor userSelfOmw;

    public static synchronized MapMarkers getInstance(Context context) {
        if (instance == null) {
            instance = new MapMarkers(context);
        }
        return instance;
    }

    private MapMarkers(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        colorActive = context.getResources().getColor(R.color.blue_active_omw);
        colorInactive = context.getResources().getColor(R.color.gray_inactive_omw);
    }

    /**
     * The cached pin is an active-coloured disc in a white ring on an active pointer; the cached
     * dot is a disc of the inactive colour in a white ring.
     */
    public synchronized BitmapDescriptor getMarkerPOIBitmapDescriptor(boolean isPin) {
        if (isPin) {
            if (poiPin == null) poiPin = BitmapDescriptorFactory.fromBitmap(pin(circle(null, null, colorActive, Color.WHITE), colorActive));
            return poiPin;
        }
        if (poiDot == null) poiDot = BitmapDescriptorFactory.fromBitmap(dot(colorInactive));
        return poiDot;
    }

    public BitmapDescriptor getMarkerPOIBitmapDescriptor(Bitmap icon, boolean isPin) {
        // With an icon the ring is active for a pin and white otherwise; a null icon gives a plain
        // white disc in that ring. Nothing here is cached.
        Bitmap circle = circle(icon, null, Color.WHITE, isPin ? colorActive : Color.WHITE);
        return BitmapDescriptorFactory.fromBitmap(isPin ? pin(circle, colorActive) : circle);
    }

    public BitmapDescriptor getMarkerOmwBitmapDescriptor(Bitmap avatar, boolean isActive, int color) {
        // Inactive markers get the inactive ring and a desaturated avatar; color fills the disc
        // only when avatar is null.
        return BitmapDescriptorFactory.fromBitmap(circle(avatar, null, color, isActive ? color : colorInactive, !isActive));
    }

    public BitmapDescriptor getMarkerOmwInitialsBitmapDescriptor(String initials, int color, boolean isActive) {
        int c = isActive ? color : colorInactive;
        return BitmapDescriptorFactory.fromBitmap(circle(null, initials, c, c));
    }

    public BitmapDescriptor getMarkerWhereAmIBitmapDescriptor(Bitmap avatar, int color) {
        return BitmapDescriptorFactory.fromBitmap(pin(circle(avatar, null, color, color), color));
    }

    public BitmapDescriptor getMarkerWhereAmIInitialsBitmapDescriptor(String initials, int color) {
        return BitmapDescriptorFactory.fromBitmap(pin(circle(null, initials, color, color), color));
    }

    /** The user's own live position: a dot in the active colour. */
    public synchronized BitmapDescriptor getMarkerUserSelfOmw() {
        if (userSelfOmw == null) userSelfOmw = BitmapDescriptorFactory.fromBitmap(dot(colorActive));
        return userSelfOmw;
    }

    private Bitmap circle(Bitmap image, String initials, int fill, int ring) {
        return circle(image, initials, fill, ring, false);
    }

    /**
     * A ring around the image scaled to fill the circle, or around initials on the fill colour.
     */
    private Bitmap circle(Bitmap image, String initials, int fill, int ring, boolean greyed) {
        // Example at density 2: size 80 px, r 40, inner 34, so an image is scaled to 68 by 68 px
        // and the ring shows 6 px round it.
        int size = px(MARKER_DP);
        float r = size / 2f;
        float inner = r - px(RING_DP);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ring);
        canvas.drawCircle(r, r, r, paint);

        if (image != null) {
            int d = Math.round(2 * inner);
            Bitmap scaled = Bitmap.createScaledBitmap(image, d, d, true);
            Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A BitmapShader samples in canvas coordinates, so the canvas is moved by r - inner
            // before drawing; the scaled bitmap's corner then meets the disc's bounding square
            // exactly, and CLAMP only matters at its edges.
            imagePaint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            if (greyed) {
                ColorMatrix grey = new ColorMatrix();
                grey.setSaturation(0);
                imagePaint.setColorFilter(new ColorMatrixColorFilter(grey));
            }
            canvas.translate(r - inner, r - inner);
            canvas.drawCircle(inner, inner, inner, imagePaint);
        } else if (initials != null) {
            InitialsDrawable drawable = new InitialsDrawable(initials, fill);
            // The initials drawable gets the square of the inner disc, e.g. 6 to 74 px at density
            // 2.
            drawable.setBounds(Math.round(r - inner), Math.round(r - inner), Math.round(r + inner), Math.round(r + inner));
            drawable.draw(canvas);
        } else {
            paint.setColor(fill);
            canvas.drawCircle(r, r, inner, paint);
        }
        return out;
    }

    /** The circle above a pointer whose tip is the bottom centre, where markers are anchored by default. */
    private Bitmap pin(Bitmap circle, int color) {
        int w = circle.getWidth();
        int pointer = px(POINTER_DP);
        // The output is as wide as the circle and as tall as the circle plus the pointer, e.g. 80
        // + 20 = 100 px at density 2.
        Bitmap out = Bitmap.createBitmap(w, circle.getHeight() + pointer, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Path path = new Path();
        // The triangle's base sits pointer pixels above the circle's bottom, e.g. at y 60 from x
        // 24 to 56, so the circle drawn over it hides the base and only the tip shows below.
        path.moveTo(w * 0.3f, circle.getHeight() - pointer);
        path.lineTo(w / 2f, out.getHeight());
        path.lineTo(w * 0.7f, circle.getHeight() - pointer);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawBitmap(circle, 0, 0, null);
        return out;
    }

    private Bitmap dot(int color) {
        int size = px(DOT_DP);
        float r = size / 2f;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(color);
        // Example at density 2: a 32 px white disc with a 20 px disc of color inside.
        canvas.drawCircle(r, r, r - px(RING_DP), paint);
        return out;
    }

    private int px(float dp) {
        return Math.round(dp * density);
    }
}
