/*
 * Stand-in for Google Play services location (not a copy of it): it forwards the platform
 * LocationManager's GPS fixes and answers the settings check from that provider; see the README.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
