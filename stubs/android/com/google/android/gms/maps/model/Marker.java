// Stand-in for Google Play services maps: a marker on a map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    /**
     * Not in the real API: GoogleMap makes markers from their options. owner is the map's marker
     * list and view the view that draws it.
     */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(0f);
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.postInvalidate();
    }

    public String getTitle() {
        return title;
    }

    /** The stand-in map shows no info windows, so the snippet is not kept. */
    public void setSnippet(String snippet) {
    }

    /** Not in the real API. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.postInvalidate();
    }

    /** Where the marker's position lies on its image: (0,0) is the top left, (1,1) the bottom right. */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        view.postInvalidate();
    }

    /** Not in the real API. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Not in the real API. */
    public float getAnchorV() {
        return anchorV;
    }
}
