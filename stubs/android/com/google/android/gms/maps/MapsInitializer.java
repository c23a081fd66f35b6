// Stand-in for Google Maps' MapsInitializer: there is no map renderer to set up (no tiles).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
