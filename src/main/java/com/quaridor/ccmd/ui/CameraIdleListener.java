/*
 * Reacts when the map settles after a camera move, but only when the element's last event is
 * "MapMoved", which CameraMoveListener sets. It stores the visible bounds on the layout and
 * measures the visible span with MapElement.visibleRadiusFor. It compares that span with
 * maxZoomOutDistance (meters, default 128000) to toggle the out-of-range overlay. It then either
 * toggles the redo-search overlay or schedules an automatic search as a RedrawTask, which is kept
 * in pendingRedraws so that a later move start can cancel it.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import com.quaridor.rocketrewards.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

class CameraIdleListener implements GoogleMap.OnCameraIdleListener {
    final MapSetupCallback setupCallback;
    final GoogleMap googleMap;

    CameraIdleListener(MapSetupCallback setupCallback, GoogleMap googleMap) {
        this.setupCallback = setupCallback;
        this.googleMap = googleMap;
    }

    @Override
    public void onCameraIdle() {
        if (MapElement.getLastEvent(this.setupCallback.mapElement) != "MapMoved") {
            return;
        }
        VisibleRegion visibleRegion = this.googleMap.getProjection().getVisibleRegion();
        // Makes the current bounds available to anything holding the layout, under the
        // R.id.maplatlongBounds tag id.
        this.setupCallback.layout.setTag(R.id.maplatlongBounds, visibleRegion.latLngBounds);
        float visibleRadius = MapElement.visibleRadiusFor(this.setupCallback.mapElement, visibleRegion);
        // The out-of-range overlay is toggled only when both its component and its built view
        // exist. The comparison is strict, so at exactly the limit (for example a 128000 m span
        // with the default limit) the overlay is hidden.
        if (!(MapElement.getOutOfRangeElement(this.setupCallback.mapElement) == null || MapElement.getOutOfRangeView(this.setupCallback.mapElement) == null)) {
            if (visibleRadius > MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
                MapElement.getOutOfRangeView(this.setupCallback.mapElement).setVisibility(View.VISIBLE);
            } else {
                MapElement.getOutOfRangeView(this.setupCallback.mapElement).setVisibility(View.INVISIBLE);
            }
        }
        // With a redo-search element configured, this listener only shows or hides that overlay.
        // The automatic search below runs only when no such element exists and buildView has set
        // the handler.
        if (MapElement.getRedoSearchElement(this.setupCallback.mapElement) != null) {
            if (MapElement.getRedoSearchView(this.setupCallback.mapElement) != null) {
                if (visibleRadius < MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
                    MapElement.showRedoSearchFor(this.setupCallback.mapElement);
                } else {
                    MapElement.hideRedoSearchFor(this.setupCallback.mapElement);
                }
            }
        } else if (MapElement.getHandler(this.setupCallback.mapElement) == null) {
        } else {
            // Below the limit, the region fetch waits autoSearchDelay (2000 ms by default), so
            // continued panning can cancel it before it runs.
            if (visibleRadius < MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
                RedrawTask runnable = new RedrawTask(this);
                MapElement.getPendingRedraws(this.setupCallback.mapElement).add(runnable);
                MapElement.getHandler(this.setupCallback.mapElement).postDelayed(runnable, MapElement.getAutoSearchDelay(this.setupCallback.mapElement));
                return;
            }
            // At or beyond the limit, the map is emptied and the marker state is reset with
            // fitPending set, so the next populate refits the camera.
            this.googleMap.clear();
            this.setupCallback.mapElement.resetMarkersAll();
        }
    }
}
