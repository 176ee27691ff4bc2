// Stand-in for Google Play services maps: a line of connected points on a map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final int color;

    /**
     * Not in the real API: GoogleMap makes polylines from their options. owner is the map's
     * polyline list and view the view that draws it.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    /** A copy, as in the real API. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }
}
