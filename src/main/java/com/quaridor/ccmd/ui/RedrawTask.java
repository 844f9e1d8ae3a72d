/*
 * Fetches map-region data when the delayed search posted by CameraIdleListener fires;
 * CameraMoveListener removes it if the camera moves first.
 */
package com.quaridor.ccmd.ui;

class RedrawTask implements Runnable {
    final CameraIdleListener idleListener;

    RedrawTask(CameraIdleListener idleListener) {
        this.idleListener = idleListener;
    }

    @Override
    public void run() {
        MapElement.fetchMapRegionFor(this.idleListener.setupCallback.mapElement);
    }
}
