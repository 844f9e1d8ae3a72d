/*
 * Configures a map once it is ready and attaches the element's camera, marker and map-click
 * listeners, each holding this callback to reach the element and its layout. Zoom controls, the
 * toolbar and rotation are turned off. The my-location layer is turned on only when
 * showCurrentLocation is set and LocationManager2 reports a positive value. Markers are drawn here
 * only when the element has rows.
 */
package com.quaridor.ccmd.ui;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.location.LocationManager2;

class MapSetupCallback implements OnMapReadyCallback {
    final MapElement mapElement;
    final PercentFrameLayout layout;

    MapSetupCallback(MapElement mapElement, PercentFrameLayout layout) {
        this.mapElement = mapElement;
        this.layout = layout;
    }

    private boolean centerOnMyLocation(GoogleMap map) {
        // Passing true makes the resulting move count as a map move, so the idle listener runs its
        // range checks and search. Returning true consumes the click, so the Maps SDK skips its
        // own recentering.
        MapElement.centerOnLocationFor(this.mapElement, map, true);
        return true;
    }

    private void centerOnMapLoaded(GoogleMap map) {
        // Centers on the current location after the first load with the flag false, so this move
        // starts no search; populateMap replaces this callback when positions exist.
        MapElement.centerOnLocationFor(this.mapElement, map, false);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setOnMyLocationButtonClickListener(() -> centerOnMyLocation(map));
        map.setOnMapLoadedCallback(() -> centerOnMapLoaded(map));
        if (this.mapElement.showCurrentLocation && Integer.parseInt(LocationManager2.getLocation(this.mapElement.getActivity())) > 0) {
            map.setMyLocationEnabled(this.mapElement.showCurrentLocation);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }
        map.setOnCameraMoveStartedListener(new CameraMoveListener(this));
        map.setOnCameraIdleListener(new CameraIdleListener(this, map));
        map.setOnMarkerClickListener(new MarkerClickListener(this));
        map.setOnMapClickListener(new MapClickListener(this));
        // With no rows, nothing is drawn here; render draws the markers later.
        if (MapElement.getMarkerCount(this.mapElement) > 0) {
            MapElement.populateMapFor(this.mapElement, map);
        }
    }
}
