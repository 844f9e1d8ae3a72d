package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import app.fragment.CustomPopupFragment;

/**
 * Defers popup teardown until the hide animation ends, so the popup stays attached while it
 * animates out.
 */
class HidePopupAnimationListener implements Animation.AnimationListener {

    final /* synthetic */ ClosePopupRunnable this$1;
    final /* synthetic */ CustomPopupFragment val$popup;
    final /* synthetic */ FragmentTransaction val$ft1;

    HidePopupAnimationListener(ClosePopupRunnable runnable, CustomPopupFragment customPopupFragment, FragmentTransaction transaction) {
        this.this$1 = runnable;
        this.val$popup = customPopupFragment;
        this.val$ft1 = transaction;
    }

    public void onAnimationEnd(Animation animation) {
        if (this.val$popup.getPresenter() != null) {
            this.val$popup.getPresenter().dispose();
        }
        // Same teardown order as the no-animation path in ClosePopupRunnable: detach and clear the
        // presenter, remove and commit the fragment, then empty and hide the container.
        this.val$popup.setPresenter(null);
        this.val$ft1.remove(this.val$popup);
        this.val$ft1.commit();
        this.this$1.this$0.binding.popupContainer.removeAllViews();
        this.this$1.this$0.binding.popupContainer.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

}
