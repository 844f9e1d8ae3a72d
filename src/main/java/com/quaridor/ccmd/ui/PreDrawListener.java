/*
 * One-shot pre-draw hook that stores the component's measured size and applies the size-dependent
 * styling: gradient radius, border and shadow, and text size.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final PageComponent component;
    final View boundView;

    PreDrawListener(PageComponent component, View view) {
        this.component = component;
        this.boundView = view;
    }

    @Override
    public boolean onPreDraw() {
        // Removes itself first so it runs only once, and returns true so the draw goes ahead.
        boundView.getViewTreeObserver().removeOnPreDrawListener(this);
        int finalHeight = boundView.getMeasuredHeight();
        int finalWidth = boundView.getMeasuredWidth();
        component.setWidth(finalWidth);
        component.setHeight(finalHeight);
        if (boundView.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) boundView.getBackground();
            // Half the smaller side: 200 by 120 gives a radius of 60.
            gradientDrawable.setGradientRadius(Math.min(finalHeight, finalWidth) / 2);
        }
        PageComponent.setupViewOf(component, finalHeight, boundView);
        component.applyTextSize(finalWidth, boundView, component.getActivity());
        return true;
    }
}
