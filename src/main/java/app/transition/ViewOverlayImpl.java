/*
 * Forwards each add or remove to the overlay that view.getOverlay() returned when the object was
 * built.
 */
package app.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * ViewOverlay over the platform overlay of the view.
 */
class ViewOverlayImpl implements ViewOverlay {
    private final android.view.ViewOverlay overlay;

    ViewOverlayImpl(View view) {
        // The platform overlay is taken once, at construction, and reused by every call.
        this.overlay = view.getOverlay();
    }

    @Override
    public void add(Drawable drawable) {
        overlay.add(drawable);
    }

    @Override
    public void remove(Drawable drawable) {
        overlay.remove(drawable);
    }
}
