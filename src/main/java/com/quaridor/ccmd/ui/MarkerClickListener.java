/*
 * Sends marker taps to the element's marker handling, which selects the tapped row.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapSetupCallback setupCallback;

    MarkerClickListener(MapSetupCallback setupCallback) {
        this.setupCallback = setupCallback;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MapElement.handleMarkerClickFor(this.setupCallback.mapElement, marker);
        // Returning true consumes the tap, so the Maps SDK neither centers on the marker nor opens
        // its info window.
        return true;
    }
}
