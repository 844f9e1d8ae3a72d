/*
 * Shows the activity's loading overlay and starts a rotation animation on each of the two
 * spinners. When the activity's binding is null, nothing is shown or started.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quaridor.rocketrewards.R;

class StartProgressAnimations implements Runnable {

    final CcmdActivity activity;

    StartProgressAnimations(CcmdActivity ccmdActivity) {
        this.activity = ccmdActivity;
    }

    @Override
    public void run() {
        // Show the progress overlay and start both spinner animations
        if (this.activity.binding != null) {
            this.activity.binding.loadingView.setVisibility(View.VISIBLE);
            // Each spinner gets its own Animation loaded from its own resource, so the outer and
            // inner rotations run independently.
            Animation outerAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.activity), R.anim.progress_rotate_outer);
            this.activity.binding.spinnerTop.startAnimation(outerAnimation);
            Animation innerAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.activity), R.anim.progress_rotate_inner);
            this.activity.binding.spinnerBottom.startAnimation(innerAnimation);
        }
    }
}
