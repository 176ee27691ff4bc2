// Stand-in for Google Play services maps: a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** target null keeps the target, zoom NaN the zoom; bounds non-null fits the camera to them. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Bounds are fitted into the map's size less the padding on every side. While the map has no
     * size yet, the camera is only centred on them.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : GoogleMap.clampZoom(zoom), current.tilt, current.bearing);
        }
        float newZoom = current.zoom;
        double w = width - 2.0 * padding;
        double h = height - 2.0 * padding;
        if (w > 0 && h > 0) {
            double dx = GoogleMap.x(bounds.northeast.longitude) - GoogleMap.x(bounds.southwest.longitude);
            if (dx < 0) dx += 1.0;
            double dy = GoogleMap.y(bounds.southwest.latitude) - GoogleMap.y(bounds.northeast.latitude);
            double fit = Math.min(dx > 0 ? w / GoogleMap.worldSize(0, density) / dx : Double.POSITIVE_INFINITY,
                    dy > 0 ? h / GoogleMap.worldSize(0, density) / dy : Double.POSITIVE_INFINITY);
            newZoom = Double.isInfinite(fit) ? GoogleMap.MAX_ZOOM : (float) (Math.log(fit) / Math.log(2));
        }
        return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom(newZoom), 0, 0);
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + ", bounds=" + bounds + ", padding=" + padding + "}";
    }
}
