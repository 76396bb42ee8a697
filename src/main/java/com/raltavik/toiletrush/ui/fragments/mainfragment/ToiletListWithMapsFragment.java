/*
 * Shows a toilet list with a small lite-mode map in the list header, pinning each non-null toilet
 * in the list. The map is built on resume as a child SupportMapFragment; when it is ready it asks
 * for location permission if needed, points the camera and draws the pins. A DataSetObserver on
 * the list adapter redraws the pins whenever the list data changes. A tap on a pin or on the map
 * opens the full MapsFragment in the activity container with the same toilets. Pin drawing does
 * nothing while mGoogleMap is still null, so pins first appear only after the map is ready.
 */
package com.raltavik.toiletrush.ui.fragments.mainfragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MapsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToiletListWithMapsFragment extends ToiletListFragment {
    private static final String TAG = ToiletListWithMapsFragment.class.getSimpleName();


    /**
     * Null until onMapReady delivers the map; setUpMapIfNeeded uses this to decide whether to
     * build the header map, and setUpPins does nothing while it is null.
     */
    private GoogleMap mGoogleMap;

    /**
     * Child fragment manager, cached in onCreate; the header SupportMapFragment is committed
     * through it, so setUpMapIfNeeded relies on onCreate having run first.
     */
    private FragmentManager mSelfFragmentManager;

    /**
     * Location read from MainActivity when the map became ready, possibly null; setUpPins centres
     * on it only when no toilet pin was used for the camera.
     */
    private Location mCurrentLocation;

    /**
     * Links each marker added in setUpPins to its toilet; it is emptied and refilled on every
     * redraw.
     */
    private HashMap<Marker, Toilet> mMarkers;
    /**
     * Latest list from getToilets, read again by each listener right before it is used.
     */
    private ArrayList<Toilet> mToilets;
    /**
     * Makes sure the observer is registered on the adapter at most once for this instance, even if
     * onViewCreated runs again.
     */
    private boolean mIsRegisteredDataSetObserver = false;
    private MainActivity mMainActivity;

    /**
     * Returning true consumes the marker click, so the map's default marker handling is skipped.
     * It returns false when there are no toilets or the navigation throws, which lets the default
     * handling run.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            mToilets = getToilets();
            if (mToilets != null) {
                try {
                    MapsFragment.newInstance(mToilets, DefaultValue.MAPS_FRAGMENT_IS_FORWARD,
                            getMainActivity().getSupportFragmentManager(),
                            R.id.main_activity_container, true);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * All gestures are off in the header map, so a tap anywhere on it that is not on a pin comes
     * here and opens the same full map.
     */
    private GoogleMap.OnMapClickListener mOnMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            Log.d(TAG, "OnMapClickListener");
            mToilets = getToilets();
            if (mToilets != null) {
                try {
                    MapsFragment.newInstance(mToilets, DefaultValue.MAPS_FRAGMENT_IS_FORWARD,
                            getMainActivity().getSupportFragmentManager(),
                            R.id.main_activity_container, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs when the adapter reports a data change: it reads the toilets again and redraws the
     * pins. A failure is only printed, so the list keeps working.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            try {
                mToilets = getToilets();
                setUpPins(mToilets);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Stores the online flag under the base class key, then replaces the container's content,
     * tagged TAG, and optionally adds the change to the back stack. It returns null only if
     * construction fails; if the transaction throws, the built instance is still returned.
     */
    public static ToiletListWithMapsFragment newInstance(boolean isOnline,
                                                         FragmentManager fragmentManager,
                                                         int containerId, boolean isAddToBackStack) {
        ToiletListWithMapsFragment toiletListWithMapsFragment = null;
        try {
            toiletListWithMapsFragment = new ToiletListWithMapsFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARGUMENT_KEY_IS_ONLINE, isOnline);
            toiletListWithMapsFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(containerId, toiletListWithMapsFragment, TAG);
            if (isAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toiletListWithMapsFragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to each non-null child fragment so the header map fragment sees results
        // delivered to this fragment.
        List<Fragment> fragmentArrayList = getChildFragmentManager().getFragments();
        if (fragmentArrayList != null) {
            for (int index = 0; index < fragmentArrayList.size(); index++) {
                Fragment fragment = fragmentArrayList.get(index);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only its own request code is handled here. All other codes are forwarded to the child
        // fragments, such as the header map.
        if (requestCode == DefaultValue.PERMISSIONS_REQUEST_LOCATION_TOILET_LIST_MAPS_FRAGMENT) {
            // Check if both location permissions have been granted
            int coarseLocationIndex = -1;
            // The permissions array can come back in any order, so both positions are looked up by
            // name; an index left at -1 sends the flow to the else branch.
            int fineLocationIndex = -1;
            for (int index = 0; index < permissions.length; index++) {
                if (permissions[index].
                        contentEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    coarseLocationIndex = index;
                }
                else if (permissions[index].contentEquals(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    fineLocationIndex = index;
                }
            }
            // All conditions must hold: both permissions present and granted, the map ready, and
            // fine location confirmed on the activity, which setMyLocationEnabled requires.
            if (coarseLocationIndex >= 0 && fineLocationIndex >= 0 &&
                    grantResults[coarseLocationIndex] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[fineLocationIndex] == PackageManager.PERMISSION_GRANTED &&
                    mGoogleMap != null &&
                    ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, show the current location on the map
                mGoogleMap.setMyLocationEnabled(true);
            } else {
                // Permission was denied or the map is not ready.
                setUpMap(null);
            }
        } else {
            List<Fragment> fragmentArrayList = getChildFragmentManager().getFragments();
            if (fragmentArrayList != null) {
                for (int index = 0; index < fragmentArrayList.size(); index++) {
                    Fragment fragment = fragmentArrayList.get(index);
                    if (fragment != null) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MapsInitializer is called so that CameraUpdateFactory and BitmapDescriptorFactory can be
        // used by the later map setup.
        mMainActivity = getMainActivity();
        mSelfFragmentManager = getChildFragmentManager();
        MapsInitializer.initialize(mMainActivity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflation is left entirely to the base list fragment; the header is adjusted in
        // onViewCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View header = getListViewHeader();
        Display display = getMainActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The header takes a quarter of the screen height, e.g. 1920 px tall gives 480 px; if the
        // reported height yields 0 or less, a fixed 300 px is used.
        int listViewHeaderHeight = point.y / 4;
        if (listViewHeaderHeight <= 0) {
            listViewHeaderHeight = 300;
        }
        // AbsListView.LayoutParams is used because the header is a child of a list view.
        header.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listViewHeaderHeight));
        header.setVisibility(View.VISIBLE);

        if(!mIsRegisteredDataSetObserver) {
            mIsRegisteredDataSetObserver = true;
            getToiletAdapter().registerDataSetObserver(mDataSetObserver);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The map is set up on every resume, but setUpMapIfNeeded builds it only while mGoogleMap
        // is still null.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        if (mGoogleMap == null) {
            try {
                GoogleMapOptions options = new GoogleMapOptions();
                // Lite mode draws a static map image; with every gesture and control off, the
                // header acts like a picture whose taps go to mOnMapClickListener.
                options.liteMode(true);
                options.compassEnabled(false);
                options.zoomControlsEnabled(false);
                options.rotateGesturesEnabled(false);
                options.scrollGesturesEnabled(false);
                options.tiltGesturesEnabled(false);
                options.zoomGesturesEnabled(false);
                options.compassEnabled(false);
                options.mapToolbarEnabled(false);
                SupportMapFragment supportMapFragment = SupportMapFragment.newInstance(options);
                supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        mGoogleMap = googleMap;
//                Check if we were successful in obtaining the map.
                        if (mGoogleMap != null) {
                            // Clears any markers left on the map before permissions and pins are
                            // handled.
                            mGoogleMap.clear();

                            UiSettings uiSettings = mGoogleMap.getUiSettings();
                            uiSettings.setIndoorLevelPickerEnabled(false);
                            uiSettings.setMyLocationButtonEnabled(true);
                            // setMyLocationEnabled needs the fine location permission. Without it
                            // location is asked for, and the layer stays off until the result for
                            // its own request code grants it.
                            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION};
                                requestPermissions(locationPermissions, DefaultValue.PERMISSIONS_REQUEST_LOCATION_TOILET_LIST_MAPS_FRAGMENT);
                            } else {
                                mGoogleMap.setMyLocationEnabled(true);
                            }

                            // The activity's location may be null; setUpMap then falls back to the
                            // default coordinates.
                            mCurrentLocation = mMainActivity.getCurrentLocation();
                            setUpMap(mCurrentLocation);
                        }
                    }
                });
                // onMapReady fires asynchronously only after this committed fragment is attached
                // in the header container, replacing whatever it held.
                FragmentTransaction fragmentTransaction = mSelfFragmentManager.beginTransaction();
                fragmentTransaction.replace(
                        R.id.listview_header, supportMapFragment, SupportMapFragment.class.getSimpleName());
                fragmentTransaction.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the camera to the given location at DEFAULT_ZOOM, or to the default coordinates at
     * HONG_KONG_ZOOM when it is null, then redraws the pins. setUpPins may move the camera again,
     * so this position holds only when the list has no usable first toilet. Example: empty list,
     * known location, so the camera stays on that location.
     */
    private void setUpMap(Location location) {
        if (location != null) {
            try {
                CameraPosition position = new CameraPosition.Builder().target(
                        new LatLng(location.getLatitude(), location.getLongitude())).zoom(DefaultValue.DEFAULT_ZOOM).build();

                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                mGoogleMap.moveCamera(cameraUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                CameraPosition position = new CameraPosition.Builder().target(
                        new LatLng(DefaultValue.LATITUDE,
                                DefaultValue.LONGITUDE)).
                        zoom(DefaultValue.HONG_KONG_ZOOM).build();

                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                mGoogleMap.moveCamera(cameraUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pins are always redrawn from the current list, even when moving the camera failed.
        setUpPins(getToilets());
    }


    /**
     * Does nothing until the map is ready. For a non-null list it clears the map and mMarkers and
     * adds one marker per non-null toilet, titled with its area name. The camera goes to the first
     * toilet, else to mCurrentLocation, else to the default area. Example: three toilets give
     * three markers with the camera on the first; an empty list clears the map and uses the
     * fallback. A null list leaves existing pins and only moves the camera.
     */
    private void setUpPins(ArrayList<Toilet> toilets) {
        if (mGoogleMap != null) {
            boolean isMoveToToiletPin = false;
            if (toilets != null) {
                try {
                    mGoogleMap.clear();
                    if (mMarkers == null) {
                        mMarkers = new HashMap<>();
                    }
                    mMarkers.clear();
                    for (int index = 0; index < toilets.size(); index++) {
                        Toilet toilet = toilets.get(index);
                        if (toilet != null) {
                            LatLng latLng = new LatLng(toilet.getLatitude(), toilet.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latLng);
                            markerOptions.title(toilet.getAreaName());
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                            Marker marker = mGoogleMap.addMarker(markerOptions);
                            mMarkers.put(marker, toilet);
                        }
                    }
                    // The listeners are attached here, so taps only open the full map after at
                    // least one non-null list has been drawn.
                    mGoogleMap.setOnMarkerClickListener(mOnMarkerClickListener);
                    mGoogleMap.setOnMapClickListener(mOnMapClickListener);

//                    move map camera to the first toilet
                    if (!toilets.isEmpty()) {
                        try {
                            // If the first entry is null, reading its coordinates throws inside
                            // this inner try; the flag then stays false and the fallback below
                            // positions the camera.
                            Toilet toilet = toilets.get(0);

                            CameraPosition position = new CameraPosition.Builder().target(
                                    new LatLng(toilet.getLatitude(), toilet.getLongitude())).
                                    zoom(DefaultValue.DEFAULT_ZOOM).build();

                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                            mGoogleMap.moveCamera(cameraUpdate);
                            // Set only after moveCamera succeeds, so any failure above still lets
                            // the fallback run.
                            isMoveToToiletPin = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "setUpPins, mCurrentLocation: "  + mCurrentLocation);
//            move map camera to current location, or to the default area
            if (!isMoveToToiletPin) {
                // This fallback uses the stored mCurrentLocation rather than the location passed
                // to setUpMap.
                if (mCurrentLocation != null) {
                    try {
                        CameraPosition position = new CameraPosition.Builder().target(
                                new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).
                                zoom(DefaultValue.DEFAULT_ZOOM).build();

                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                        mGoogleMap.moveCamera(cameraUpdate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        CameraPosition position = new CameraPosition.Builder().target(
                                new LatLng(DefaultValue.LATITUDE,
                                        DefaultValue.LONGITUDE)).
                                zoom(DefaultValue.HONG_KONG_ZOOM).build();

                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                        mGoogleMap.moveCamera(cameraUpdate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
