/*
 * Shows the toilet details inherited from ToiletDetailsFragment, plus a small lite-mode map of
 * that toilet nested in R.id.maps_container as a child fragment. onCreate caches the activity and
 * the child fragment manager before onViewCreated uses them to add the map. When the map arrives,
 * the ready callback asks for location permission if needed, sets the camera, and drops the
 * toilet's pin. Tapping the pin or the map opens a larger MapsFragment in the activity's main
 * container. Activity results, and permission results for other request codes, are passed on to
 * every child fragment.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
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
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

public class ToiletDetailsWithMapsFragment extends ToiletDetailsFragment {

    private static final String TAG = "ToiletDetailsWithMapsFragment";

    /**
     * Cached in onCreate. The map-ready callback uses it for permission checks and for the current
     * location.
     */
    private MainActivity mMainActivity;
    /**
     * The child fragment manager that holds the SupportMapFragment. Its children are the fragments
     * that receive the forwarded results.
     */
    private FragmentManager mSelfFragmentManager;

    /**
     * Null until the async onMapReady callback sets it. The permission result handler uses null to
     * mean no map exists yet to enable the location layer on.
     */
    private GoogleMap mGoogleMap;
    private UiSettings mUiSettings;

    /**
     * Installed by setUpPin only after a pin exists.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // With no toilet there is nothing to enlarge. Returning false leaves the map's default
            // marker handling in place.
            if (getToilet() == null) {
                return false;
            }
            // Show larger map
            try {
                // MapsFragment takes a list, so the single toilet goes into a one-element list.
                ArrayList<Toilet> toilets = new ArrayList<>();
                toilets.add(getToilet());
                // Uses the activity's fragment manager and main container, not this fragment's
                // child manager, so the larger map is placed at activity level.
                MapsFragment.newInstance(
                        toilets,
                        false,
                        getMainActivity().getSupportFragmentManager(),
                        R.id.main_activity_container,
                        true
                );
            } catch (Exception e) {
                // A failure is only printed, and the tap then has no effect.
                e.printStackTrace();
            }
            // Returns false even after opening the larger map, so the default marker behaviour
            // still runs.
            return false;
        }
    };

    /**
     * Every gesture is turned off in setUpMapIfNeeded, so a tap anywhere on the map opens the same
     * larger map as the pin does.
     */
    private GoogleMap.OnMapClickListener mOnMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (getToilet() == null) {
                return;
            }
            // Show larger map
            try {
                ArrayList<Toilet> toilets = new ArrayList<>();
                toilets.add(getToilet());
                MapsFragment.newInstance(
                        toilets,
                        false,
                        getMainActivity().getSupportFragmentManager(),
                        R.id.main_activity_container,
                        true
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null for a null toilet and starts no transaction. Otherwise it stores the toilet
     * under the parent's argument key and replaces the container's content, tagged with TAG. If
     * the transaction throws, the instance is still returned.
     */
    public static ToiletDetailsWithMapsFragment newInstance(Toilet toilet, FragmentManager fragmentManager, int containerId, boolean toBackStack) {
        if (toilet == null) {
            return null;
        }
        ToiletDetailsWithMapsFragment newInstance = null;
        try {
            newInstance = new ToiletDetailsWithMapsFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARGUMENT_KEY_TOILET, toilet);
            newInstance.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId, newInstance, TAG);
            // Only when asked does it add the transaction to the back stack, so that Back returns
            // to the previous screen.
            if (toBackStack) transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newInstance;
    }

    /**
     * Forwards every activity result to each non-null child fragment, in list order, after the
     * parent has handled it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // A null or empty child list means there is no child to forward to.
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Its own request code is handled here, and every other code is passed on to child
            // fragments.
            case DefaultValue.PERMISSIONS_REQUEST_LOCATION_TOILET_DETAILS_WITH_MAPS_FRAGMENT: {
                // A value of -1 means the permission was not in the result arrays. The check below
                // needs both indexes to be 0 or more.
                int coarseLocationPermissionArrayIndex = -1;
                int fineLocationPermissionArrayIndex = -1;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (permission.contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        coarseLocationPermissionArrayIndex = i;
                    } else if (permission.contentEquals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        fineLocationPermissionArrayIndex = i;
                    }
                }
                // The location layer is turned on only if both coarse and fine were granted and
                // the map is already ready. A cancelled request has empty arrays and grants neither.
                // Fine permission is checked again just before the call that needs it.
                if (coarseLocationPermissionArrayIndex >= 0 && fineLocationPermissionArrayIndex >= 0
                        && grantResults[coarseLocationPermissionArrayIndex] == PackageManager.PERMISSION_GRANTED
                        && grantResults[fineLocationPermissionArrayIndex] == PackageManager.PERMISSION_GRANTED) {
                    if (mGoogleMap != null) {
                        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            mGoogleMap.setMyLocationEnabled(true);
                        }
                    }
                }
                break;
            }
            default: {
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                if (fragments == null || fragments.size() == 0) {
                    // This return has the same effect as a break, because nothing follows the
                    // switch.
                    return;
                }
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment == null) {
                        continue;
                    }
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /**
     * This runs before any view exists, so the fields set here are ready when onViewCreated starts
     * the map setup. If the comments preference was never saved, DefaultValue.IS_DOWNLOAD_COMMENTS
     * applies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = getMainActivity();
        mSelfFragmentManager = getChildFragmentManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
        boolean isDownloadComments = prefs.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS);
        setOnline(true);
        setDownloadComments(isDownloadComments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map goes in after the view is created because R.id.maps_container must already be in
        // the layout inflated by the parent.
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the map only while mGoogleMap is null. Lite mode, with every gesture and control off,
     * shows a static map, so taps reach the click listeners set in setUpPin.
     */
    private void setUpMapIfNeeded() {
        if (mGoogleMap == null) {
            try {
                GoogleMapOptions options = new GoogleMapOptions();
                options.liteMode(true);
                options.zoomControlsEnabled(false);
                options.compassEnabled(false);
                options.mapToolbarEnabled(false);
                options.rotateGesturesEnabled(false);
                options.scrollGesturesEnabled(false);
                options.tiltGesturesEnabled(false);
                options.zoomGesturesEnabled(false);
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
                // The callback runs later, once the map is ready. Permission, camera and pin setup
                // all happen inside it.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mGoogleMap = googleMap;
                        if (mGoogleMap != null) {
                            // Removes anything drawn earlier before the map is set up again.
                            mGoogleMap.clear();
                            mUiSettings = mGoogleMap.getUiSettings();
                            mUiSettings.setIndoorLevelPickerEnabled(false);
                            // The my-location button stays hidden even when the location layer
                            // below is turned on.
                            mUiSettings.setMyLocationButtonEnabled(false);

                            // Only fine location is checked here. If it is missing, both location
                            // permissions are asked for under this fragment's request code. The
                            // layer is then enabled later, in onRequestPermissionsResult.
                            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                String[] permissions = new String[] {
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                };
                                requestPermissions(permissions, DefaultValue.PERMISSIONS_REQUEST_LOCATION_TOILET_DETAILS_WITH_MAPS_FRAGMENT);
                            } else {
                                mGoogleMap.setMyLocationEnabled(true);
                            }
                        }

                        // A null location makes setUpMap fall back to the fixed default target.
                        Location myLocation = mMainActivity.getCurrentLocation();

                        setUpMap(myLocation);
                    }
                });
                // The map fragment is added through the child manager, tagged with its class's
                // simple name.
                FragmentTransaction transaction = mSelfFragmentManager.beginTransaction();
                transaction.replace(
                        R.id.maps_container,
                        mapFragment,
                        SupportMapFragment.class.getSimpleName()
                );
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the camera on the user's location at DEFAULT_ZOOM, or on a fixed target at HONG_KONG_ZOOM when no
     * location is known. When a toilet is set, setUpPin moves the camera again, so these positions
     * only remain without a toilet.
     */
    private void setUpMap(Location myLocation) {
        if (myLocation != null) {
            try {
                CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                cameraPositionBuilder.target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                cameraPositionBuilder.zoom(DefaultValue.DEFAULT_ZOOM);
                CameraUpdate camera = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
                mGoogleMap.moveCamera(camera);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                cameraPositionBuilder.target(new LatLng(DefaultValue.LATITUDE, DefaultValue.LONGITUDE));
                cameraPositionBuilder.zoom(DefaultValue.HONG_KONG_ZOOM);
                CameraUpdate camera = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
                mGoogleMap.moveCamera(camera);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The pin is attempted after the camera is placed, so a known toilet always decides the
        // final camera position.
        setUpPin(getToilet());
    }

    /**
     * A null toilet leaves the map as it is, with no pin and no click listeners.
     */
    private void setUpPin(Toilet toilet) {
        if (toilet != null) {
            try {
                // Clears the map first, so only one pin is ever shown.
                mGoogleMap.clear();
                LatLng pos = new LatLng(toilet.getLatitude(), toilet.getLongitude());
                Log.d(TAG, "lat: "+toilet.getLatitude());
                Log.d(TAG, "lng: "+toilet.getLongitude());

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(pos);
                markerOption.title(toilet.getAreaName());
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                mGoogleMap.addMarker(markerOption);

                // The camera centre sits 0.0015 degrees of latitude, about 167 m, north of the
                // pin. For example, a toilet at latitude 10.0000 gives a camera target of 10.0015,
                // which draws the pin below the centre of the map.
                pos = new LatLng(toilet.getLatitude() + 0.0015, toilet.getLongitude());

                CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                cameraPositionBuilder.target(pos);
                cameraPositionBuilder.zoom(DefaultValue.DEFAULT_ZOOM);
                CameraUpdate camera = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
                mGoogleMap.moveCamera(camera);

                // Listeners are attached only here, so without a toilet a tap does nothing extra.
                mGoogleMap.setOnMarkerClickListener(mOnMarkerClickListener);
                mGoogleMap.setOnMapClickListener(mOnMapClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
