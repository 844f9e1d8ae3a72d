/*
 * Closes the popup fragment named by the "target" field of the action data. It hides the keyboard,
 * resolves targets that start with "|~", and clears the activity's recorded popup name if it
 * matches. It then removes the fragment either at once or after its exit animation, which
 * HidePopupAnimationListener finishes. ClosePopupEvent fires in every case, even when no fragment
 * has that tag.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventManager;

import app.ui.AnimationUtil;
import app.action2.JsonData;
import app.fragment.CustomPopupFragment;

class ClosePopupRunnable implements Runnable {

    final CcmdActivity activity;
    final JsonData actionsData;

    ClosePopupRunnable(CcmdActivity ccmdActivity, JsonData jsonData) {
        this.activity = ccmdActivity;
        this.actionsData = jsonData;
    }

    public void run() {
        CcmdActivity.hideKeyboardOf(this.activity);
        String target = this.actionsData.getStringOrEmpty("target");
        // Only targets with the "|~" prefix go through ContentUtils.resolve; any other target is
        // used as the fragment tag exactly as given.
        if (target.startsWith("|~")) {
            target = ContentUtils.resolve(target);
        }
        // This match ignores case, so a recorded name "Menu" is cleared by the target "menu"; the
        // fragment lookup below uses the tag as given.
        if (CcmdActivity.getPopupPageName(this.activity).equalsIgnoreCase(target)) {
            CcmdActivity.setPopupPageName(this.activity, "");
        }

        FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
        CustomPopupFragment customPopupFragment = (CustomPopupFragment) supportFragmentManager.findFragmentByTag(target);
        if (customPopupFragment != null) {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // With no load data, or a sourceEffect that maps to no animation, the id is 0 and the
            // popup is removed at once.
            int animationResId = customPopupFragment.getLoadData() != null ? AnimationUtil.animationResId(customPopupFragment.getLoadData().getStringOrEmpty("sourceEffect")) : 0;
            if (animationResId != 0) {
                Animation loadAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.activity), animationResId);
                // Removal waits for the listener, so the fragment stays on screen while the exit
                // animation plays; the transaction begun above is committed there.
                loadAnimation.setAnimationListener(new HidePopupAnimationListener(this, customPopupFragment, transaction));
                customPopupFragment.getView().startAnimation(loadAnimation);
            } else {
                // The presenter is disposed and detached before the fragment is removed, the same
                // steps the listener takes after an animation.
                if (customPopupFragment.getPresenter() != null) {
                    customPopupFragment.getPresenter().dispose();
                }
                customPopupFragment.setPresenter(null);
                transaction.remove(customPopupFragment);
                transaction.commit();
                // The container is emptied and hidden so no leftover popup view stays on screen.
                this.activity.binding.popupContainer.removeAllViews();
                this.activity.binding.popupContainer.setVisibility(View.GONE);
            }
        }
        EventManager.executeEvent("ClosePopupEvent");
    }
}
