/*
 * Shadows LocationManager and keeps the legacy GpsStatus and NMEA listeners in two lists. Tests
 * get it through Shadow.extract on the LocationManager and call sendNmea to push a sentence to
 * every NMEA listener that is registered.
 */
package com.taltelio.visor_gnss;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Emulates the GPS of a phone of the app's era (API 30 and lower), which keeps GpsStatus and
 * GpsStatus.NmeaListener listeners; lets a test send NMEA sentences to them.
 */
@Implements(LocationManager.class)
public class GpsPhoneLocationManagerShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
    private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // ArrayList.add always returns true, so registration never reports failure; a listener
        // added twice is held twice.
        return statusListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        return nmeaListeners.add(listener);
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    public void sendNmea(String sentence) {
        // Iterates over a copy, so a listener that removes itself while handling a sentence causes
        // no ConcurrentModificationException.
        for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
            listener.onNmeaReceived(System.currentTimeMillis(), sentence);
        }
    }
}
