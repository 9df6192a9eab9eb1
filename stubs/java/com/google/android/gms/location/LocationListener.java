/*
 * Stand-in for Google Play services location (not a copy of it): it forwards the platform
 * LocationManager's GPS fixes and answers the settings check from that provider; see the README.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
