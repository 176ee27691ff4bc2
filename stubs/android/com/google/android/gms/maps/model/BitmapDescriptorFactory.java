// Stand-in for Google Play services maps: makes marker images.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    /**
     * A pin of the given hue (0-360), its tip at the bottom centre, which is where a marker is
     * anchored by default.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        int width = Math.round(22 * density);
        int height = Math.round(36 * density);
        float r = width / 2f;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
        Path tail = new Path();
        tail.moveTo(r * 0.25f, r * 1.5f);
        tail.lineTo(r, height);
        tail.lineTo(r * 1.75f, r * 1.5f);
        tail.close();
        canvas.drawPath(tail, paint);
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(r, r, r / 3f, paint);
        return new BitmapDescriptor(bitmap);
    }
}
