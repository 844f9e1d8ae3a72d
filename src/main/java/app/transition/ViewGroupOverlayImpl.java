/*
 * Adds view add and remove on top of the drawable overlay that the superclass wraps.
 */
package app.transition;

import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroupOverlay over the platform overlay of the group; the view must be a ViewGroup.
 */
class ViewGroupOverlayImpl extends ViewOverlayImpl implements ViewGroupOverlay {
    private final android.view.ViewGroupOverlay overlay;

    ViewGroupOverlayImpl(View view) {
        super(view);
        // A view that is not a ViewGroup throws ClassCastException here; the superclass has
        // already wrapped the same view's overlay for drawables.
        this.overlay = ((ViewGroup) view).getOverlay();
    }

    @Override
    public void add(View view) {
        overlay.add(view);
    }

    @Override
    public void remove(View view) {
        overlay.remove(view);
    }
}
