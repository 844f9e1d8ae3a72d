/*
 * Adding and removing drawables is all that this overlay type offers.
 */
package app.transition;

import android.graphics.drawable.Drawable;

/**
 * Drawables drawn over a view, above its content.
 */
interface ViewOverlay {
    void add(Drawable drawable);

    void remove(Drawable drawable);
}
