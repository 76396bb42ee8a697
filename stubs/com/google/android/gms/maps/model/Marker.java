// Stand-in for Google Play services (absent on this host): a pin on the map.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private boolean mDraggable;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public String getTitle() {
        return mTitle;
    }
}
