/*
 * Names the keys under which settings, update times and the last known location are stored; each
 * value is the literal key string.
 */
package com.raltavik.toiletrush.utilities;

import java.io.Serializable;

public class PreferenceKeys implements Serializable {

    private static final long serialVersionUID = 8810757323967911710L;

    public static final String VERSION = "Version";

    public static final String LOCALE = "Locale";
    public static final String LAST_TOILET_BASIC_INFO_UPDATED = "LastToiletBasicInfoUpdated";
    /**
     * Starts lowercase, unlike the others; the string itself is the stored key, so changing it
     * would orphan values already saved.
     */
    public static final String LAST_TOILET_EXTENDED_INFO_UPDATED = "lastToiletExtendedInfoUpdated";

    public static final String IS_FIRST_LAUNCH = "IsFirstLaunch";
    public static final String IS_ONLINE_MODE = "IsOnlineMode";
    public static final String IS_DOWNLOAD_COMMENTS = "IsDownloadComments";

    public static final String LAST_KNOWN_LOCATION_LATITUDE = "LastKnownLocationLatitude";
    public static final String LAST_KNOWN_LOCATION_LONGITUDE = "LastKnownLocationLongitude";
}
