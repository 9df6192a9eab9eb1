/*
 * Stand-in for Google Play services location (not a copy of it): it forwards the platform
 * LocationManager's GPS fixes and answers the settings check from that provider; see the README.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    /** The stand-in never fails to connect, so there is nothing for the user to resolve. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("Sin resolución");
    }
}
