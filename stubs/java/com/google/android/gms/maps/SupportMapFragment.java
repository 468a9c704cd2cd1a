// Stands in for Google Maps (com.google.android.gms.maps), which cannot be had for this support-library code.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a plain grey area in place of a map. It owns one {@link GoogleMap} for its
 * whole life and hands it to each {@link OnMapReadyCallback}: at once while the fragment's view
 * exists, otherwise as soon as the view has been created.
 */
public class SupportMapFragment extends Fragment {

    private static final int BACKGROUND_COLOR = 0xFFE5E3DF;

    private final GoogleMap mGoogleMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private boolean mViewCreated = false;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(BACKGROUND_COLOR);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewCreated = true;
        // Copied first, because a callback may register another one.
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mGoogleMap);
        }
    }

    @Override
    public void onDestroyView() {
        mViewCreated = false;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, unlike Google Maps, which throws
        // IllegalStateException when getMapAsync is called off the main thread.
        if (mViewCreated) {
            callback.onMapReady(mGoogleMap);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    /** Read-back for tests: the one map this fragment hands to its callbacks. */
    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }
}
