// Stand-in for Google Play services maps: the settings a MapView is made with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Only the camera is kept: the stand-in map draws one plain map type and takes no gestures. */
public final class GoogleMapOptions {
    private CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
