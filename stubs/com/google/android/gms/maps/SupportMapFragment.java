// Stand-in for Google Play services (absent on this host): a fragment that shows a plain placeholder
// view and hands its GoogleMap to getMapAsync callers once it is attached.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues getMapAsync callbacks until onActivityCreated, then hands each one the same GoogleMap;
 * calls made after that run at once.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mGoogleMap = new GoogleMap();
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private boolean mIsReady;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("MapOptions", options);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike Google Play services, this stub draws no map, only a flat colored frame.
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setBackgroundColor(Color.rgb(0xB8, 0xD8, 0xB0));
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsReady = true;
        for (OnMapReadyCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onMapReady(mGoogleMap);
        }
        mCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mIsReady) {
            callback.onMapReady(mGoogleMap);
        } else {
            mCallbacks.add(callback);
        }
    }
}
