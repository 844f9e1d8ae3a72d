package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.ui.AnimationUtil;

class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final /* synthetic */ ActionDispatcher this$0;
    final /* synthetic */ int val$readjustSize;

    LayoutSizeListener(ActionDispatcher actionDispatcher, int readjustSize) {
        this.this$0 = actionDispatcher;
        this.val$readjustSize = readjustSize;
    }

    /**
     * Runs after layout, once real widths are known. It shifts the target by its free width times
     * the progress fraction (parent 300, target 100, fraction 0.5 gives 100 px), then unregisters
     * itself.
     */
    public void onGlobalLayout() {
        int componentsWidth = this.this$0.resolveTargetPage().getParent2().getWidth2();
        AnimationUtil.animateTranslationX(((float) (componentsWidth - this.this$0.resolveTargetPage().getWidth2())) * ((ProgressBarElement) ActionDispatcher.getPageController(this.this$0)).getProgressFraction(), this.this$0.resolveTargetPage(), this.val$readjustSize);
        this.this$0.resolveTargetPage().getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
