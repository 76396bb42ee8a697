/*
 * Collects app-wide constants: fallback settings, map and location defaults, permission request
 * codes and one shared location request. Several boolean constants share their names with keys in
 * PreferenceKeys. Every field is static and final, so the class holds no instance state.
 */
package com.raltavik.toiletrush.utilities;

import com.google.android.gms.location.LocationRequest;

import java.io.Serializable;

public class DefaultValue implements Serializable {

    private static final long serialVersionUID = -2197110815818934582L;

    public static final float VERSION = 1.0f;

    public static final String LOCALE_NAME = "en";
    /**
     * Uses the same yyyyMMddHHmmss layout as Utilities.getTimestamp. It is the earliest possible
     * value, so any real update time is newer.
     */
    public static final String LAST_UPDATED = "19700101000000";
    public static final boolean IS_FIRST_LAUNCH = true;
    public static final boolean IS_ONLINE_MODE = true;
    public static final boolean IS_DOWNLOAD_COMMENTS = true;

    public static final double LATITUDE = 22.2721232;
    public static final double LONGITUDE = 114.1491245;

    /**
     * Milliseconds between requested location updates; REQUEST below reads it.
     */
    public static final long LOCATION_INTERVAL = 5000;
    public static final long LOCATION_DISTANCE = 0;

    public static final int GET_TOILETS_LIMIT = 100;

    public static final int GOOGLE_REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Each caller gets a distinct code so that a permission result can be routed back to the
     * screen that asked for it.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION_MAIN_ACTIVITY = 0x10;
    public static final int PERMISSIONS_REQUEST_LOCATION_TOILET_LIST_MAPS_FRAGMENT = 0x20;
    public static final int PERMISSIONS_REQUEST_LOCATION_NEW_TOILET_FORM_FRAGMENT = 0x30;
    public static final int PERMISSIONS_REQUEST_LOCATION_TOILET_DETAILS_WITH_MAPS_FRAGMENT = 0x40;
    public static final int PERMISSIONS_REQUEST_LOCATION_MAPS_FRAGMENT = 0x50;

    /**
     * Built once when the class loads and shared by every user; the 16 ms fastest interval lets
     * updates arrive sooner than the 5000 ms interval when they are already available.
     */
    public static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCATION_INTERVAL)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    public static final int SHOW_DISTANCE = 1000;

    public static final float DEFAULT_ZOOM = 15;
    public static final float HONG_KONG_ZOOM = 11;

    public static final boolean MAPS_FRAGMENT_IS_FORWARD = true;
}
