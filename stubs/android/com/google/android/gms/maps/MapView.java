// Stand-in for Google Maps' MapView: a plain FrameLayout that draws nothing (no tiles);
// it only hands out one GoogleMap that records what the app puts on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These lifecycle calls are empty here; in Google Maps they drive the map view.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getContext());
        }
        return map;
    }
}
