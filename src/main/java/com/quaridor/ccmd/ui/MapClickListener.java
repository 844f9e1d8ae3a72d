/*
 * Forwards taps on the map itself, not on markers, to the element's map-click handling and ignores
 * the tapped position.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapSetupCallback setupCallback;

    MapClickListener(MapSetupCallback setupCallback) {
        this.setupCallback = setupCallback;
    }

    @Override
    public void onMapClick(LatLng point) {
        MapElement.handleMapClickFor(this.setupCallback.mapElement);
    }
}
