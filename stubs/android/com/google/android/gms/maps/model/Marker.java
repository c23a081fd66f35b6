// Stand-in for Google Maps' Marker: a position and title kept by the stand-in map (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> lista;

    public Marker(LatLng position, String title, List<Marker> lista) {
        this.position = position;
        this.title = title;
        this.lista = lista;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        lista.remove(this);
    }
}
