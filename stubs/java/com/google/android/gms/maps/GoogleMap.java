/*
 * Stand-in for Google Play services maps (not a copy of it): the map keeps its markers and shows
 * each as a tappable icon; see stubs/ in the README.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles: a plain coloured FrameLayout holds one ImageView per marker, placed on each
 * layout by an equirectangular projection, and animateCamera jumps at once instead of animating.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                placeMarkers(right - left, bottom - top);
                super.onLayout(changed, left, top, right, bottom);
            }
        };
        view.setBackgroundColor(Color.rgb(170, 211, 223));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        icon.setContentDescription(marker.getTitle());
        icon.setTag(marker);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The listener's boolean is ignored here, while Google Maps centres the marker
                    // and opens its info window when it returns false.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        view.requestLayout();
    }

    /** Equirectangular projection around the camera target, 256 px a world at zoom 0. */
    private void placeMarkers(int width, int height) {
        double pixelsPerDegree = 256 * Math.pow(2, cameraPosition.zoom) / 360 * view.getResources().getDisplayMetrics().density;
        for (int i = 0; i < view.getChildCount(); i++) {
            View icon = view.getChildAt(i);
            LatLng position = ((Marker) icon.getTag()).getPosition();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
            params.leftMargin = (int) (width / 2 + (position.longitude - cameraPosition.target.longitude) * pixelsPerDegree);
            params.topMargin = (int) (height / 2 - (position.latitude - cameraPosition.target.latitude) * pixelsPerDegree);
        }
    }
}
