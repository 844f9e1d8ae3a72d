/*
 * Finishes closing a popup when the exit animation started by ClosePopupRunnable ends. It disposes
 * and detaches the popup's presenter, removes the fragment on the transaction that the runnable
 * began, commits it, and then empties and hides the activity's popup container.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import app.fragment.CustomPopupFragment;

class HidePopupAnimationListener implements Animation.AnimationListener {

    final ClosePopupRunnable closeRunnable;
    final CustomPopupFragment popup;
    final FragmentTransaction transaction;

    HidePopupAnimationListener(ClosePopupRunnable runnable, CustomPopupFragment customPopupFragment, FragmentTransaction transaction) {
        this.closeRunnable = runnable;
        this.popup = customPopupFragment;
        this.transaction = transaction;
    }

    /**
     * These are the same steps ClosePopupRunnable takes when there is no animation; they run here
     * so the view stays in place for the whole effect.
     */
    public void onAnimationEnd(Animation animation) {
        if (this.popup.getPresenter() != null) {
            this.popup.getPresenter().dispose();
        }
        this.popup.setPresenter(null);
        this.transaction.remove(this.popup);
        this.transaction.commit();
        this.closeRunnable.activity.binding.popupContainer.removeAllViews();
        this.closeRunnable.activity.binding.popupContainer.setVisibility(View.GONE);
    }

    /**
     * Repeat and start events need no action.
     */
    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

}
