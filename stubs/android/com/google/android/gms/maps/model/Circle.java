// Stand-in for Google Maps' Circle: only the type is used; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Circle {
}
