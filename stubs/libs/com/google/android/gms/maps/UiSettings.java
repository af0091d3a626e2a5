// Stand-in for Google Maps' UiSettings: remembers which map controls and gestures are switched on.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    void apply(GoogleMapOptions options) {
        if (options.zoomControlsEnabled != null) zoomControlsEnabled = options.zoomControlsEnabled;
        if (options.compassEnabled != null) compassEnabled = options.compassEnabled;
        if (options.rotateGesturesEnabled != null) rotateGesturesEnabled = options.rotateGesturesEnabled;
        if (options.scrollGesturesEnabled != null) scrollGesturesEnabled = options.scrollGesturesEnabled;
        if (options.tiltGesturesEnabled != null) tiltGesturesEnabled = options.tiltGesturesEnabled;
        if (options.zoomGesturesEnabled != null) zoomGesturesEnabled = options.zoomGesturesEnabled;
    }

    /**
     * Only this setter and setMyLocationButtonEnabled exist in this stub; the public UiSettings
     * also has setters and getters for the compass and for each gesture.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{zoomControls=" + zoomControlsEnabled + ", myLocationButton=" + myLocationButtonEnabled
                + ", compass=" + compassEnabled + ", rotate=" + rotateGesturesEnabled + ", scroll="
                + scrollGesturesEnabled + ", tilt=" + tiltGesturesEnabled + ", zoomGestures=" + zoomGesturesEnabled + "}";
    }
}
