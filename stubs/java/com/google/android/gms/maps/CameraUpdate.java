/*
 * Stand-in for Google Play services maps (not a copy of it): the map keeps its markers and shows
 * each as a tappable icon; see stubs/ in the README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
