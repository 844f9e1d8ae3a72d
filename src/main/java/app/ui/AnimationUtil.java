/*
 * Static helpers that animate a PageComponent's view and turn animation names into Android
 * animation resources. animateLabel drives a float from start to end and writes each frame's value
 * as text into the component's label. animateTranslationX moves the component's view along X.
 * animationResId maps a name to an anim resource id, and loadAnimation inflates that id for an
 * activity, giving null for unknown names or failed loads.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.Property;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.ccmd.ui.TextPageView;
import com.quaridor.rocketrewards.R;

public abstract class AnimationUtil {

    public static void animateLabel(float start, float end, final PageComponent component, int duration){

        // Only TextPageView components can show text, so any other component returns without
        // starting an animator.
        if ( !(component instanceof TextPageView))
        {
            return;
        }

        // Integer.parseInt("0") is zero, so each test of this form is false and the non-null
        // branch runs, here creating a new AnimatorSet.
        AnimatorSet animSet = Integer.parseInt("0") != 0 ? null : new AnimatorSet();


        float[] values = Integer.parseInt("0") != 0 ? null : new float[2];

        int i = 0;
        if (Integer.parseInt("0") != 0) {
            start = 0.0f;
        }
        // i is still 0 here, so values becomes {start, end}.
        values[i] = start;
        values[1] = end;

        ValueAnimator animator = Integer.parseInt("0") != 0 ? null : ValueAnimator.ofFloat(values);

        if (Integer.parseInt("0") != 0) {
            animator = null;
        } else {
            animator.setDuration((long) duration);
        }
        final PageComponent component2 = component;
        // Runs once per animation frame with the current interpolated float.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                String obj = null;
                int i = 8;
                String str = "0";
                // The holder or its view can be absent, for example before binding; that frame is
                // then skipped while the animator keeps running.
                if ((component2.getViewHolder() != null && component2.getViewHolder().getView() != null)) {
                    TextPageView o = null;
                    Object obj2=null;
                    PageComponent pageComponent=null;
                    if (Integer.parseInt("0") != 0) {
                        o = null;
                        obj2=null;
                        pageComponent=null;
                    } else {
                        o = (TextPageView) component2;
                        obj2 = valueAnimator.getAnimatedValue();
                        pageComponent = component2;
                        // Setting i to a non-zero value makes the next block turn the Float into
                        // text, for example 12.5f becomes "12.5".
                        i = 5;
                        str = "42";
                    }
                    if (i != 0) {
                        obj = obj2.toString();
                        str = "0";
                    }
                    // Expects the component's view to be a LinearLayout whose first child is the
                    // TextView that displayText writes to.
                    o.displayText(obj, (TextView) (Integer.parseInt(str) != 0 ? null : (LinearLayout) pageComponent.getViewHolder().getView()).getChildAt(0));
                }
            }
        });

        animSet.playTogether(animator);
        animSet.start();
    }

    /**
     * Animates View.X, the view's absolute left position, not translationX, ending at end over
     * duration milliseconds. Calls getViewHolder().getView() with no null check, so the component
     * must already have a bound view.
     */
    public static void animateTranslationX(float end, PageComponent component, int duration)
    {
        AnimatorSet animSet = Integer.parseInt("0") != 0 ? null : new AnimatorSet();
        View view = null;
        int i = 0;
        if (Integer.parseInt("0") != 0) {
            view = null;
            animSet = null;
        } else {
            view = component.getViewHolder().getView();
        }
        Property view2 = View.X;
        float[] fArr = null;
        if (!(Integer.parseInt("0") != 0)) {
            fArr = new float[1];
            i = 1;
        }
        // With a single value, ObjectAnimator starts from the property's current value at start
        // time.
        fArr[0] = end;
        ObjectAnimator obj = null;
        if (i != 0) {
            obj = ObjectAnimator.ofFloat(view, view2, fArr);
        }
        if (Integer.parseInt("0") == 0) {
            obj = obj.setDuration((long) duration);
        }
        animSet.playTogether(obj);
        animSet.start();
    }

    public static Animation loadAnimation(Activity activity, String animName) {

        // A result of 0 means the name matched no entry.
        int animResId = animationResId(animName);
        if (animResId == 0) {
            return null;
        }
        try {
            return AnimationUtils.loadAnimation(activity, animResId);
        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Matches case-insensitively, so "zoomin" gives R.anim.zoom_in. Both "FadeOut" and "Dissolve"
     * give R.anim.fade_out. Any other name gives 0. A null name throws NullPointerException at the
     * first check.
     */
    public static int animationResId(String name){

        if (name.equalsIgnoreCase("Rotate")) {

            return R.anim.rotate_slow;
        }
        else if (name.equalsIgnoreCase("Shrink")) {

            return R.anim.zoom_out_fast;
        }
        else if (name.equalsIgnoreCase("Grow")) {

            return R.anim.zoom_in_fast;
        }
        else if (name.equalsIgnoreCase("ZoomIn")) {

            return R.anim.zoom_in;
        }
        else if (name.equalsIgnoreCase("ZoomOut")) {

            return R.anim.zoom_out;
        }
        else if (name.equalsIgnoreCase("ZoomInOut")) {

            return R.anim.zoom_in_out;
        }
        else if (name.equalsIgnoreCase("FadeOut") || name.equalsIgnoreCase("Dissolve")) {

            return R.anim.fade_out;
        }
        else if (name.equalsIgnoreCase("FadeIn")) {

            return R.anim.fade_in;
        }
        else if (name.equalsIgnoreCase("InFromLeft")) {

            return R.anim.slide_in_from_left;
        }
        else if (name.equalsIgnoreCase("InFromRight")) {

            return R.anim.slide_in_from_right;
        }
        else if (name.equalsIgnoreCase("InFromTop")) {

            return R.anim.slide_in_from_top;
        }
        else if (name.equalsIgnoreCase("InFromBottom")) {

            return R.anim.slide_in_from_bottom;
        }
        else if (name.equalsIgnoreCase("OutToLeft")) {

            return R.anim.slide_out_to_left;
        }
        else if (name.equalsIgnoreCase("OutToRight")) {

            return R.anim.slide_out_to_right;
        }
        else if (name.equalsIgnoreCase("OutToTop")) {

            return R.anim.slide_out_to_top;
        }
        else if (name.equalsIgnoreCase("OutToBottom")) {

            return R.anim.slide_out_to_bottom;
        }
        else {

            return 0;
        }
    }
}
