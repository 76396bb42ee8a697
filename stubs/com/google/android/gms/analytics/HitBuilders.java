// Stand-in for Google Play services analytics (absent on this host): builds hits as field maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public AppViewBuilder() {
            mHit.put("&t", "screenview");
        }

        public AppViewBuilder setNewSession() {
            mHit.put("&sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
