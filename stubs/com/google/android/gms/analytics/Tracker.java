// Stand-in for Google Play services analytics (absent on this host): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private final Map<String, String> mFields = new HashMap<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void setLanguage(String language) {
        mFields.put("&ul", language);
    }

    /**
     * Only logs the screen-name and language fields merged with the hit, unlike the library's
     * Tracker, which queues the hit for dispatch to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(mFields);
        all.putAll(hit);
        Log.i("Analytics", "hit for " + mTrackingId + ": " + all);
    }
}
