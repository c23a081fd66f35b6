// Stand-in for Google Maps' Polyline: an entry in the stand-in map's route list (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> lista;

    public Polyline(List<Polyline> lista) {
        this.lista = lista;
    }

    public void remove() {
        lista.remove(this);
    }
}
