// Stand-in for Google Play services (absent on this host): the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mIndoorLevelPickerEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPickerEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
