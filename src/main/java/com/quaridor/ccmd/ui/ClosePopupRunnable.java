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

/**
 * Closes the popup named by the action's "target". ClosePopupEvent fires whether or not a matching
 * popup was found.
 */
class ClosePopupRunnable implements Runnable {

    final /* synthetic */ CcmdActivity this$0;
    final /* synthetic */ JsonData val$actionsData;

    ClosePopupRunnable(CcmdActivity ccmdActivity, JsonData jsonData) {
        this.this$0 = ccmdActivity;
        this.val$actionsData = jsonData;
    }

    public void run() {
        CcmdActivity.hideKeyboardOf(this.this$0);
        String stringOrEmpty = this.val$actionsData.getStringOrEmpty("target");
        // Targets starting with "|~" are resolved through ContentUtils before being used as a
        // fragment tag.
        if (stringOrEmpty.startsWith("|~")) {
            stringOrEmpty = ContentUtils.resolve(stringOrEmpty);
        }
        // The stored popup page name is cleared only when it matches the target, ignoring case.
        if (CcmdActivity.getPopupPageName(this.this$0).equalsIgnoreCase(stringOrEmpty)) {
            CcmdActivity.setPopupPageName(this.this$0, "");
        }

        FragmentManager supportFragmentManager = this.this$0.getSupportFragmentManager();
        CustomPopupFragment customPopupFragment = (CustomPopupFragment) supportFragmentManager.findFragmentByTag(stringOrEmpty);
        if (customPopupFragment != null) {
            FragmentTransaction p = supportFragmentManager.beginTransaction();
            // Missing load data or an unknown "sourceEffect" gives 0, which closes the popup
            // immediately without animation.
            int animationResId = customPopupFragment.getLoadData() != null ? AnimationUtil.animationResId(customPopupFragment.getLoadData().getStringOrEmpty("sourceEffect")) : 0;
            if (animationResId != 0) {
                Animation loadAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.this$0), animationResId);
                // The listener receives this same transaction and does the teardown when the
                // animation ends.
                loadAnimation.setAnimationListener(new HidePopupAnimationListener(this, customPopupFragment, p));
                // The popup's view must exist here, so this path assumes the fragment is attached.
                customPopupFragment.getView().startAnimation(loadAnimation);
            } else {
                if (customPopupFragment.getPresenter() != null) {
                    customPopupFragment.getPresenter().dispose();
                }
                customPopupFragment.setPresenter(null);
                p.remove(customPopupFragment);
                p.commit();
                this.this$0.binding.popupContainer.removeAllViews();
                this.this$0.binding.popupContainer.setVisibility(View.GONE);
            }
        }
        EventManager.executeEvent("ClosePopupEvent");
    }
}
