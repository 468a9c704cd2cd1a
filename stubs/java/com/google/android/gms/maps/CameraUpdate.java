// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target and a zoom level. Made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
