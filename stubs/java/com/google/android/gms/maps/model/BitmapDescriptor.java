// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps.model;

/** A marker image, known only by its drawable resource id. Made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Read-back for tests: the drawable resource id given to fromResource. */
    public int getResourceId() {
        return mResourceId;
    }
}
