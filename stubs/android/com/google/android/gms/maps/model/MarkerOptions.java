// Stand-in for Google Maps' MarkerOptions: the builder the app calls; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
