/*
 * Sizes a CircleProgressView once, just before its first draw, to the smaller measured side of its
 * parent. It derives the border width from that size through the view's converter and asks the
 * view to rebuild its geometry.
 */
package app.ui;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final CircleProgressView owner;

    PreDrawListener(CircleProgressView view) {
        owner = view;
    }

    @Override
    public boolean onPreDraw() {
        // runs once: sizes the view to the smaller side of its parent
        owner.getViewTreeObserver().removeOnPreDrawListener(this);

        // The cast requires the parent to be a ViewGroup; its measured sizes are known by pre-draw
        // time.
        int parentHeight = ((ViewGroup)owner.getParent()).getMeasuredHeight();
        int parentWidth = ((ViewGroup)owner.getParent()).getMeasuredWidth();

        int size = Math.min(parentHeight, parentWidth);

        CircleProgressView.setViewHeight(owner, size);
        CircleProgressView.setViewWidth(owner, size);

        CircleProgressView.setBorderWidth(owner,
                CircleProgressView.getConverter(owner).toPixels(size));

        CircleProgressView.refresh(owner);
        // Returning true lets the current draw pass proceed.
        return true;
    }
};
