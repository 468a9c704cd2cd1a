// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps.model;

/** Describes a marker. Each setter returns this so calls can be chained. */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    // Read-back for tests and for GoogleMap.

    /** @return the position, or null if none was given */
    public LatLng getPosition() {
        return mPosition;
    }

    /** @return the title, or null if none was given */
    public String getTitle() {
        return mTitle;
    }

    /** @return the icon, or null if none was given */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** @return the icon's drawable resource id, or 0 if no icon was given */
    public int getIconResourceId() {
        return mIcon == null ? 0 : mIcon.getResourceId();
    }
}
