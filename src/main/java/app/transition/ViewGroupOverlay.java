/*
 * Adds the ability to add and remove child views to the drawable methods of ViewOverlay.
 */
package app.transition;

import android.view.View;

/**
 * A ViewOverlay of a ViewGroup, which can also hold views.
 */
interface ViewGroupOverlay extends ViewOverlay {
    void add(View view);

    void remove(View view);
}
