// Stand-in for Google Play services maps: the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Not in the real API: the stand-in map draws this bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
