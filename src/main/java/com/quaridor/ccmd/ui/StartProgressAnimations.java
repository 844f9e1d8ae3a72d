package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quaridor.rocketrewards.R;

/**
 * Shows the progress overlay and starts both spinners. Does nothing when the activity's binding is
 * null.
 */
class StartProgressAnimations implements Runnable {

    final /* synthetic */ CcmdActivity this$0;

    StartProgressAnimations(CcmdActivity ccmdActivity) {
        this.this$0 = ccmdActivity;
    }

    @Override
    public void run() {
        // Show the progress overlay and start both spinner animations
        if (this.this$0.binding != null) {
            this.this$0.binding.loadingView.setVisibility(View.VISIBLE);
            // Each spinner loads its own animation from a separate resource, so the two run
            // independently.
            Animation outerAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.this$0), R.anim.progress_rotate_outer);
            this.this$0.binding.spinnerTop.startAnimation(outerAnimation);
            Animation innerAnimation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(this.this$0), R.anim.progress_rotate_inner);
            this.this$0.binding.spinnerBottom.startAnimation(innerAnimation);
        }
    }
}
