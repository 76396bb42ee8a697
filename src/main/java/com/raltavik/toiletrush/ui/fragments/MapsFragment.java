/*
 * Shows a list of toilets as pins on an embedded Google map and opens a details screen when a
 * pin's info window is tapped. newInstance stores the list and the forward flag in the arguments
 * and commits this fragment. onCreate reads them back, and onViewCreated sets up the toolbar,
 * captures the activity's current location and adds a nested SupportMapFragment. When the map is
 * ready, the callback asks for location permission if needed and calls setUpMap, which positions
 * the camera and hands off to setUpPins. setUpPins redraws the markers and fills mMarkers, which
 * the info-window listener reads to find the tapped toilet.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapsFragment extends Fragment
{
    private static final String TAG = "MapsFragment";
    private static final String EXTRA_STATE_KEY_TOILETS = "StateToilets";
    private static final String EXTRA_STATE_KEY_IS_FORWARD = "StateIsForward";
    private static final String ARGUMENT_KEY_TOILETS = "Toilets";
    private static final String ARGUMENT_KEY_IS_FORWARD = "IsForward";

    private MainActivity mMainActivity;
    private FragmentManager mActivityFragmentManager;
    private FragmentManager mSelfFragmentManager;

    /**
     * Never null after onCreate; it is saved in onSaveInstanceState and drawn as pins by
     * setUpPins.
     */
    private ArrayList<Toilet> mToilets;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Set only inside the onMapReady callback, so it stays null until the map is ready;
     * setUpMapIfNeeded uses that null to decide whether to build the map.
     */
    private GoogleMap mGoogleMap;
    private UiSettings mUiSettings;
    /**
     * Captured once in onViewCreated from the activity and used by both camera fallbacks; it is
     * not refreshed afterwards.
     */
    private Location mCurrentLocation;
    /**
     * Rebuilt on every setUpPins call, so keys from a previous drawing never linger after
     * mGoogleMap.clear() removes those markers.
     */
    private HashMap<Marker, Toilet> mMarkers;
    /**
     * When false, the marker and info-window listeners are never installed, so tapping a pin opens
     * no details screen.
     */
    private boolean mIsForward;

    /**
     * Builds the fragment, stores its inputs as arguments and commits a replace into targetResId
     * tagged "MapsFragment". Any exception is printed rather than thrown, so the caller may get
     * null or a fragment whose transaction never ran.
     */
    public static MapsFragment newInstance(ArrayList<Toilet> toilets, boolean isForward, FragmentManager fragmentManager, int targetResId, boolean isReplace)
    {
        MapsFragment object = null;
        try
        {
            // A null list becomes an empty one, so onCreate always finds a non-null list under the
            // arguments key.
            if (toilets == null)
                toilets = new ArrayList<>();
            object = new MapsFragment();

            Bundle arguments = new Bundle();
            arguments.putSerializable(ARGUMENT_KEY_TOILETS, toilets);
            arguments.putBoolean(ARGUMENT_KEY_IS_FORWARD, isForward);
            object.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(targetResId, object, TAG);
            // With isReplace true the transaction goes on the back stack, so Back restores the
            // fragment that was in targetResId before.
            if (isReplace)
                fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Passes activity results to every non-null child fragment, the nested map fragment included,
     * because results reach the parent fragment rather than its children.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> list = getChildFragmentManager().getFragments();
        if (list != null)
            for (int i = 0; i < list.size(); i++)
            {
                Fragment fragment = list.get(i);
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Its own request code is handled here. Any other code is passed on to the child fragments,
        // which include the map fragment.
        if (requestCode == DefaultValue.PERMISSIONS_REQUEST_LOCATION_MAPS_FRAGMENT)
        {
            // Stays -1 unless the permission appears in the result, so the checks below only index
            // grantResults at positions that exist.
            int coarseLocationPosition = -1;
            int fineLocationPosition = -1;
            for (int i = 0; i < permissions.length; i++)
                if (permissions[i].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    coarseLocationPosition = i;
                else if (permissions[i].contentEquals(Manifest.permission.ACCESS_FINE_LOCATION))
                    fineLocationPosition = i;
            // Both permissions must be present and granted and the map must be ready. Fine
            // location is checked again with checkSelfPermission before the my-location layer is
            // turned on.
            if (coarseLocationPosition >= 0 &&
                    fineLocationPosition >= 0 &&
                    grantResults[coarseLocationPosition] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[fineLocationPosition] == PackageManager.PERMISSION_GRANTED &&
                    mGoogleMap != null &&
                    ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mGoogleMap.setMyLocationEnabled(true);
                mUiSettings.setMyLocationButtonEnabled(true);
            }
            else
            {
                // This branch runs when permission was refused. The camera and pins are set up
                // again from the stored location, which falls back to the default coordinates when
                // no location is known.
                setUpMap(mCurrentLocation);
            }
        }
        else
        {
            List<Fragment> list = getChildFragmentManager().getFragments();
            if (list != null)
                for (int i = 0; i < list.size(); i++)
                {
                    Fragment fragment = list.get(i);
                    if (fragment != null)
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }

    /**
     * Arguments take precedence over saved state. Because newInstance always sets arguments, the
     * saved-state branch runs only when the fragment was created some other way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mMainActivity = (MainActivity)getActivity();
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
        mSelfFragmentManager = getChildFragmentManager();
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            mToilets = (ArrayList<Toilet>)arguments.getSerializable(ARGUMENT_KEY_TOILETS);
            // A missing key defaults to true, so the details screen stays reachable unless false
            // was passed explicitly.
            mIsForward = arguments.getBoolean(ARGUMENT_KEY_IS_FORWARD, true);
        }
        else if (savedInstanceState != null)
        {
            mToilets = (ArrayList<Toilet>)savedInstanceState.getSerializable(EXTRA_STATE_KEY_TOILETS);
            mIsForward = savedInstanceState.getBoolean(EXTRA_STATE_KEY_IS_FORWARD, true);
        }
        if (mToilets == null)
            mToilets = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    /**
     * The fragment's own toolbar becomes the activity's action bar, shown with an empty title and
     * the app logo. The location is read before setUpMapIfNeeded so the map callback has it when
     * the map is ready.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.maps_fragment_toolbar);
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }
        mCurrentLocation = mMainActivity.getCurrentLocation();
        setUpMapIfNeeded();
    }

    /**
     * Writes the same list and flag that onCreate reads back when no arguments are present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState == null)
            outState = new Bundle();
        outState.putSerializable(EXTRA_STATE_KEY_TOILETS, mToilets);
        outState.putBoolean(EXTRA_STATE_KEY_IS_FORWARD, mIsForward);
    }

    /**
     * Runs only while mGoogleMap is null. It creates a map with tilt gestures off and the compass
     * on, registers the ready callback and places the map in maps_fragment_container through the
     * child fragment manager.
     */
    private void setUpMapIfNeeded()
    {
        if (mGoogleMap == null)
        {
            try
            {
                GoogleMapOptions options = new GoogleMapOptions();
                options.tiltGesturesEnabled(false);
                options.compassEnabled(true);
                mSupportMapFragment = SupportMapFragment.newInstance(options);
                // The callback is registered before the map fragment is committed, and it fires
                // only once the map is ready. Every map-dependent step therefore runs inside it.
                mSupportMapFragment.getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        mGoogleMap = googleMap;
                        if (mGoogleMap != null)
                        {
                            // Clears anything left on a reused map before the pins are redrawn.
                            mGoogleMap.clear();
                            mUiSettings = mGoogleMap.getUiSettings();
                            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            {
                                String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                                // requestPermissions does not wait for the answer, so setUpMap
                                // below still runs at once without the my-location layer. The
                                // answer later reaches onRequestPermissionsResult under this
                                // request code.
                                requestPermissions(permissions, DefaultValue.PERMISSIONS_REQUEST_LOCATION_MAPS_FRAGMENT);
                            }
                            else
                            {
                                mGoogleMap.setMyLocationEnabled(true);
                                mUiSettings.setMyLocationButtonEnabled(true);
                            }
                        }
                        // Runs even when googleMap is null. The map calls inside setUpMap and
                        // setUpPins are wrapped in try blocks that print the exception.
                        setUpMap(mCurrentLocation);
                    }
                });
                FragmentTransaction fragmentTransaction = mSelfFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.maps_fragment_container, mSupportMapFragment, "SupportMapFragment");
                fragmentTransaction.commit();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the camera to the given location at DEFAULT_ZOOM, or to DefaultValue.LATITUDE and
     * LONGITUDE at HONG_KONG_ZOOM when the location is null, and then draws the pins. setUpPins
     * may move the camera again, so the final view is decided there.
     */
    private void setUpMap(Location location)
    {
        Log.d(TAG, "setUpMap, mCurrentLocation: " + mCurrentLocation);
        if (location != null)
        {
            try
            {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                builder.target(latLng);
                builder.zoom(DefaultValue.DEFAULT_ZOOM);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                mGoogleMap.moveCamera(cameraUpdate);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                LatLng latLng = new LatLng(DefaultValue.LATITUDE, DefaultValue.LONGITUDE);
                builder.target(latLng);
                builder.zoom(DefaultValue.HONG_KONG_ZOOM);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                mGoogleMap.moveCamera(cameraUpdate);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Always reached, because each camera move catches its own exception.
        setUpPins(mToilets);
    }

    /**
     * hasFocused records whether the camera reached the first toilet. If it did not, the same
     * two-way fallback as setUpMap is applied, so the camera always gets a position.
     */
    private void setUpPins(ArrayList<Toilet> toilets)
    {
        boolean hasFocused = false;
        if (toilets != null)
            try
            {
                // Removes all markers, including the my-location marker layer's annotations drawn
                // by this app, before rebuilding them with a fresh Marker-to-Toilet map.
                mGoogleMap.clear();
                mMarkers = new HashMap<Marker, Toilet>();
                for (int i = 0; i < toilets.size(); i++)
                {
                    Toilet toilet = toilets.get(i);
                    // Null entries get no marker and are left out of mMarkers.
                    if (toilet != null)
                    {
                        LatLng latLng = new LatLng(toilet.getLatitude(), toilet.getLongitude());
                        Log.d(TAG, "lat: " + toilet.getLatitude());
                        Log.d(TAG, "lng: " + toilet.getLongitude());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title(toilet.getAreaName());
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                        Marker marker = mGoogleMap.addMarker(markerOptions);
                        // The Marker returned by addMarker is the key, so the info-window listener
                        // can find the toilet from the marker object the map hands it.
                        mMarkers.put(marker, toilet);
                    }
                }
                if (mIsForward)
                {
                    mGoogleMap.setOnMarkerClickListener(mOnMarkerClickListener);
                    mGoogleMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
                }
                // Centres on the first toilet at DEFAULT_ZOOM. If entry 0 is null, getLatitude
                // throws, the exception is caught and hasFocused stays false, so the fallback
                // below runs. For example, a list [null, A] draws A's pin but centres on the
                // current location.
                if (!toilets.isEmpty())
                    try
                    {
                        Toilet toilet = toilets.get(0);
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        LatLng latLng = new LatLng(toilet.getLatitude(), toilet.getLongitude());
                        builder.target(latLng);
                        builder.zoom(DefaultValue.DEFAULT_ZOOM);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                        mGoogleMap.moveCamera(cameraUpdate);
                        hasFocused = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        Log.d(TAG, "setUpPins, mCurrentLocation: " + mCurrentLocation);
        // Reached when the list is empty or null, or when focusing failed. The current location
        // wins at DEFAULT_ZOOM; without one, the default coordinates are used at HONG_KONG_ZOOM.
        if (!hasFocused)
            if (mCurrentLocation != null)
            {
                try
                {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    builder.target(latLng);
                    builder.zoom(DefaultValue.DEFAULT_ZOOM);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                    mGoogleMap.moveCamera(cameraUpdate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    LatLng latLng = new LatLng(DefaultValue.LATITUDE, DefaultValue.LONGITUDE);
                    builder.target(latLng);
                    builder.zoom(DefaultValue.HONG_KONG_ZOOM);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                    mGoogleMap.moveCamera(cameraUpdate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Returning false leaves the Maps default behaviour in place: the camera centres on the marker
     * and its info window, titled with the area name, opens.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            return false;
        }
    };

    /**
     * Looks up the tapped marker in mMarkers and opens ToiletDetailsWithMapsFragment for that
     * toilet in main_activity_container through the activity's fragment manager. A marker that is
     * not in the map yields null and nothing happens.
     */
    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener()
    {
        @Override
        public void onInfoWindowClick(Marker marker)
        {
            if (mMarkers != null)
                try
                {
                    Toilet toilet = mMarkers.get(marker);
                    if (toilet != null)
                        ToiletDetailsWithMapsFragment.newInstance(toilet, mActivityFragmentManager, R.id.main_activity_container, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    };
}
