/*
 * Reloads the map after new data and is run on the UI thread from MapElement.onFailed. It sets
 * "DataChanged" so that render proceeds, hides the redo-search overlay and decides whether the
 * next load refits the camera. It then restores a cached selection and pushes the page data
 * through dispatchUpdate.
 */
package com.quaridor.ccmd.ui;

class PageLoadTask implements Runnable {
    final MapElement mapElement;

    PageLoadTask(MapElement mapElement) {
        this.mapElement = mapElement;
    }

    @Override
    public void run() {
        MapElement.getViewData(this.mapElement).putBoolean("isFirstTimePageLoad", true);
        MapElement.setLastEvent(this.mapElement, "DataChanged");
        MapElement.hideRedoSearchFor(this.mapElement);
        // With pin components present, a reload caused by fetchMapRegion keeps the camera and
        // clears dataRequested, while any other reload refits. With no pin components, fitPending
        // is left unchanged.
        if (!MapElement.getMarkerComponents(this.mapElement).isEmpty()) {
            if (MapElement.isDataRequested(this.mapElement)) {
                MapElement.setDataRequested(this.mapElement, false);
                MapElement.setFitPending(this.mapElement, false);
            } else {
                MapElement.setFitPending(this.mapElement, true);
            }
        }
        // Restores a cached selection when withPreviousState is "true".
        if (MapElement.getViewData(this.mapElement).hasKey("withPreviousState") && MapElement.getViewData(this.mapElement).getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
            Integer selectedIndex = PageComponent.getCachedInteger(this.mapElement.getRoot().getName(), this.mapElement.instanceId, "mapSelectedIndex");
            if (selectedIndex != null && selectedIndex.intValue() >= 0) {
                // The cached row is reapplied through selectMarker, which also stores the counter
                // and dispatches CLICK.
                MapElement.selectMarkerFor(this.mapElement, selectedIndex.toString());
            }
        }
        // Runs last, after the selection has been restored.
        this.mapElement.dispatchUpdate(MapElement.getViewData(this.mapElement));
    }
}
