// Stand-in for Google Maps' CameraPosition: the camera's target (the stand-in map draws nothing).
package com.google.android.gms.maps.model;

/**
 * Only a target; Google Maps' CameraPosition also carries zoom, tilt and bearing.
 */
public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
