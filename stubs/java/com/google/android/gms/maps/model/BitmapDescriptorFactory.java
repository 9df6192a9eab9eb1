/*
 * Stand-in for Google Play services maps (not a copy of it): the map keeps its markers and shows
 * each as a tappable icon; see stubs/ in the README.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
