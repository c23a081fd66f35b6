// Stand-in for Google Maps' UiSettings: takes the flags the app sets; nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
