// Stand-in for Google Maps' Polyline: the points kept by the stand-in map (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> lista;

    public Polyline(List<LatLng> points, List<Polyline> lista) {
        this.points = new ArrayList<LatLng>(points);
        this.lista = lista;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        lista.remove(this);
    }
}
