/*
 * Stand-in for Google Play services location (not a copy of it): it forwards the platform
 * LocationManager's GPS fixes and answers the settings check from that provider; see the README.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
