/*
 * Slides the target page's view sideways to match the progress fraction once layout has given it
 * real widths. It then unregisters itself, so it acts on one layout pass only.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.ui.AnimationUtil;

class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ActionDispatcher dispatcher;
    final int readjustSize;

    LayoutSizeListener(ActionDispatcher actionDispatcher, int readjustSize) {
        this.dispatcher = actionDispatcher;
        this.readjustSize = readjustSize;
    }

    public void onGlobalLayout() {
        int componentsWidth = this.dispatcher.resolveTargetPage().getParent2().getWidth2();
        // Offset is the free width times the fraction. Example: a parent 400 px wide, a view 100
        // px wide and a fraction of 0.5 give (400 - 100) × 0.5 = 150 px, animated with
        // readjustSize passed along.
        AnimationUtil.animateTranslationX(((float) (componentsWidth - this.dispatcher.resolveTargetPage().getWidth2())) * ((ProgressBarElement) ActionDispatcher.getPageController(this.dispatcher)).getProgressFraction(), this.dispatcher.resolveTargetPage(), this.readjustSize);
        // Without this removal the slide would run again on every later layout pass.
        this.dispatcher.resolveTargetPage().getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
