// Stand-in for Google Play services (absent on this host): the options a map is made with.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Each option is kept only as a boolean in a Bundle, and no getters exist, unlike the library's
 * GoogleMapOptions, which offers getters such as getLiteMode.
 */
public final class GoogleMapOptions implements Parcelable {
    private final Bundle mOptions;

    public GoogleMapOptions() {
        mOptions = new Bundle();
    }

    private GoogleMapOptions(Bundle options) {
        mOptions = options;
    }

    private GoogleMapOptions set(String name, boolean value) {
        mOptions.putBoolean(name, value);
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) { return set("liteMode", enabled); }

    public GoogleMapOptions compassEnabled(boolean enabled) { return set("compass", enabled); }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { return set("zoomControls", enabled); }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) { return set("rotateGestures", enabled); }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) { return set("scrollGestures", enabled); }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) { return set("tiltGestures", enabled); }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) { return set("zoomGestures", enabled); }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) { return set("mapToolbar", enabled); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mOptions);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel source) {
            return new GoogleMapOptions(source.readBundle(GoogleMapOptions.class.getClassLoader()));
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
