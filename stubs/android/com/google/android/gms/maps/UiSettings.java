// Stand-in for Google Play services maps: the on-map controls of a map (the stand-in draws none).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
