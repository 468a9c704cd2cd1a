// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps;

/** Receives the map of a {@link SupportMapFragment} once it is ready. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
