// Stand-in for Google Maps' Marker: an entry in the stand-in map's marker list (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {
}
