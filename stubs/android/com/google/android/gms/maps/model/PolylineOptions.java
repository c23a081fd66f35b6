// Stand-in for Google Maps' PolylineOptions: the builder the app calls; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions add(LatLng point) {
        return this;
    }
}
