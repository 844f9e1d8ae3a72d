/*
 * Runs one visibility pass for a container whose view is a ScrollView, after the next layout, and
 * then unregisters itself. It checks the container's visibility and then its children's, using the
 * ScrollView.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ContainerElement container;

    ScrollLayoutListener(ContainerElement container) {
        this.container = container;
    }
    @Override
    public void onGlobalLayout() {
        if (container.getViewHolder() == null) {
            return;
        }
        if (container.getViewHolder().getView() == null) {
            return;
        }
        container.fireViewIfVisible();
        container.fireVisibleEvent((ScrollView) container.getViewHolder().getView());
        container.updateScrollView(((ScrollView) container.getViewHolder().getView()));
        // Removal happens only after both null checks pass, so an empty holder leaves the listener
        // registered for later layouts.
        container.getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
