/*
 * Cancels scheduled automatic searches whenever a camera move starts that counts as a map move. It
 * also records "MapMoved" so that CameraIdleListener acts once the camera settles.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;

class CameraMoveListener implements GoogleMap.OnCameraMoveStartedListener {
    final MapSetupCallback setupCallback;

    CameraMoveListener(MapSetupCallback setupCallback) {
        this.setupCallback = setupCallback;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Reasons 1 and 2 are the Maps API gesture and API-animation reasons. Other moves count
        // only when centerOnLocation set the shared static flag, which is cleared here so it
        // covers one move. Nothing happens before buildView sets the handler.
        if ((reason == 1 || reason == 2 || MapElement.isProgrammaticMove()) && MapElement.getHandler(this.setupCallback.mapElement) != null) {
            MapElement.setProgrammaticMove(false);
            MapElement.setLastEvent(this.setupCallback.mapElement, "MapMoved");
            for (Object task : MapElement.getPendingRedraws(this.setupCallback.mapElement)) {
                MapElement.getHandler(this.setupCallback.mapElement).removeCallbacks((Runnable) task);
            }
            MapElement.getPendingRedraws(this.setupCallback.mapElement).clear();
        }
    }
}
