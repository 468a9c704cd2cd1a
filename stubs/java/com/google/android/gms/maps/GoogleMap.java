// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but keeps what it is told: the camera target and zoom, the markers,
 * the map type and the click listener. The getters and {@link #performClick(LatLng)} let tests
 * read that state back and act as the user.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** Called when the user taps the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private LatLng mCameraTarget;
    private float mCameraZoom;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mOnMapClickListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
    }

    /** Keeps a copy of the options, so later changes to them do not move the marker. */
    public void addMarker(MarkerOptions options) {
        // Returns nothing here, unlike Google Maps, whose addMarker returns the Marker it placed.
        mMarkers.add(new MarkerOptions()
                .position(options.getPosition())
                .title(options.getTitle())
                .icon(options.getIcon()));
    }

    /** Removes all markers. Camera, map type and click listener stay. */
    public void clear() {
        mMarkers.clear();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    // Read-back for tests.

    /** @return the target of the last camera move, or null if the camera was never moved */
    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    /** @return the zoom of the last camera move, or 0 if the camera was never moved */
    public float getCameraZoom() {
        return mCameraZoom;
    }

    /** @return the markers added since the last {@link #clear()}, oldest first (read-only) */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** @return the last type given to {@link #setMapType(int)}, {@link #MAP_TYPE_NORMAL} at first */
    public int getMapType() {
        return mMapType;
    }

    /** @return the listener last set, or null */
    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    /** Acts as a tap on the map at latLng: calls the click listener, if one is set. */
    public void performClick(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }
}
