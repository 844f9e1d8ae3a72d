/*
 * Holds a page component's view and turns touches on it into named action events, and also serves
 * as a Picasso target that paints loaded bitmaps into the view's background. The constructor finds
 * the hosting activity, builds the component's LOAD actions and attaches a touch listener.
 * GestureDetector callbacks record a gesture name in lastGesture, which the listener reads right
 * after each event to dispatch CLICK or SWIPE events through ActionDispatcher. bindView resolves
 * the component's value, applies the LOAD actions to the data context, then lays out and renders
 * the view via attachView. detachView removes and clears the view, after which bindView returns
 * null.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import app.account2.AnalyticsTracker;
import app.action.ActionDispatcher;
import app.action.ActionRegistry;
import app.action2.JsonData;
import app.ui2.Visibility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwipeTouchHandler implements Target {


    /**
     * Radius in pixels applied to bitmaps delivered to onBitmapLoaded; stays 0, giving square
     * corners, until setCornerRadius is called.
     */
    private int cornerRadius;
    private CcmdActivity activity;
    /**
     * LOAD actions built once in the constructor; stays an empty list when the constructor
     * received a null view.
     */
    private List actions = new ArrayList();
    private GestureDetector gestureDetector;
    /**
     * Written by the gesture callbacks during onTouchEvent and read immediately afterwards.
     */
    private String lastGesture = "";
    private PageComponent element;
    private View view;


    private final class GestureCallback implements GestureDetector.OnGestureListener {
        private GestureCallback() {

        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, which GestureDetector needs in order to report
            // later taps and flings of the same gesture.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = "Click";
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The axis with the larger movement decides the direction, and a swipe needs more
                // than 100 pixels of travel and more than 100 pixels per second on that axis,
                // otherwise it counts as a click. For example diffX -150, diffY 30, velocityX -400
                // gives SwipeLeft, while diffX 60 with the same values gives Click.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        lastGesture = "Swipe";
                        if (diffX > 0) {
                            lastGesture = "SwipeRight";

                        } else {
                            lastGesture = "SwipeLeft";

                        }
                    } else {
                        lastGesture = "Click";
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            lastGesture = "SwipeDown";

                        } else {
                            lastGesture = "SwipeUp";

                        }
                    } else {
                        lastGesture = "Click";

                    }
                }
            } catch (Exception exception) {
                // An exception while measuring is printed, and lastGesture keeps whatever it was
                // set to before the failure.
                exception.printStackTrace();
            }
            return false;
        }
    }

     View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reset before each event so a gesture from an earlier event is never dispatched
            // again.
            lastGesture = "";
            boolean flag = gestureDetector.onTouchEvent(event);

            switch (lastGesture) {
                case "SwipeRight":
                    // Directional swipes dispatch the generic SWIPE event first and then the
                    // direction-specific one.
                    dispatchSwipe();
                    dispatchSwipeRight();
                    break;
                case "SwipeLeft":
                    dispatchSwipe();
                    dispatchSwipeLeft();
                    break;
                case "SwipeUp":
                    dispatchSwipe();
                    dispatchSwipeUp();
                    break;
                case "SwipeDown":
                    dispatchSwipe();
                    dispatchSwipeDown();
                    break;
                case "Click":
                    dispatchClick(v);
                    break;
                case "Swipe":
                    dispatchSwipe();
                    break;
            }
            // Returns the detector's result, so the view consumes the event only when the detector
            // did.
            return flag;
        }
    };

     View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    };





    private void dispatchClick(View view){
        // A click is tracked in analytics as a Tap before it is dispatched, as ButtonWidget's
        // delayed click path also does.
        AnalyticsTracker.companion.getInstance().trackElementEvent("Tap", element);
        ActionDispatcher.handleEvent(element, "CLICK", activity,view);
    }

    private void dispatchSwipe(){
        ActionDispatcher.handleEvent(element, "SWIPE", activity,view);
    }

    private void dispatchSwipeDown(){
        ActionDispatcher.handleEvent(element, "SWIPEDOWN", activity,view);
    }

    private void dispatchSwipeLeft(){
        ActionDispatcher.handleEvent(element, "SWIPELEFT", activity,view);
    }

    private void dispatchSwipeRight(){
        ActionDispatcher.handleEvent(element, "SWIPERIGHT", activity,view);
    }

    private void dispatchSwipeUp(){
        ActionDispatcher.handleEvent(element, "SWIPEUP", activity,view);
    }

    public SwipeTouchHandler(View view, PageComponent element){
        this.view = view;
        this.element = element;

        if(view!=null) {
            // The assignment caches the activity found from the view's context, and both the LOAD
            // actions and the GestureDetector receive it.
            actions = ActionDispatcher.createActions(element, "LOAD", this.activity = getActivity(), this.view);
            SwipeTouchHandler.GestureCallback gestureCallback = new SwipeTouchHandler.GestureCallback();
            this.gestureDetector = new GestureDetector(this.getActivity(), gestureCallback);
            // The listener goes on a ScrollView's first child, on a LABEL's first child inside its
            // PercentLinearLayout, or on the view itself, and TOGGLE components get none.
            // Components without actions get one only when they are TextPageView instances.
            if (element.hasActions()) {
                if (this.view instanceof ScrollView) {
                    ScrollView scrollView = (ScrollView) this.view;
                    scrollView.getChildAt(0).setOnTouchListener(this.touchListener);
                } else if (element.getType().equalsIgnoreCase("LABEL")) {
                    PercentLinearLayout linearLayout = (PercentLinearLayout) this.view;
                    linearLayout.getChildAt(0).setOnTouchListener(this.touchListener);
                } else {
                    if (!element.getType().equalsIgnoreCase("TOGGLE")) {
                        this.view.setOnTouchListener(this.touchListener);
                    }
                }
            } else {
                if (element instanceof TextPageView) {
                    PercentLinearLayout linearLayout = (PercentLinearLayout) this.view;
                    linearLayout.getChildAt(0).setOnTouchListener(this.touchListener);
                }
            }
        }
    }

    /**
     * Walks the chain of ContextWrapper base contexts from the view's context until it reaches a
     * CcmdActivity; returns null for a null view or when the chain ends without one.
     */
    private static CcmdActivity findActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof CcmdActivity) {
                return (CcmdActivity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public View attachView() {
        // Debug mode forces the component to collapsed visibility before layout.
        if(element.debugMode){
            element.visibility=new Visibility("collapsed");
        }
        // Layout, pre-draw listener, background image registration and render run in this order
        // each time the view is bound.
        element.layoutView(this.view);
        element.addPreDrawListener(this.view);
        element.registerBackImage();
        element.render();
        return this.view;
    }


    @Override
    public void onPrepareLoad(Drawable errorDrawable) {
    }

    @Override
    public void onBitmapFailed(Exception error, Drawable errorDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap img, Picasso.LoadedFrom from) {
        // Convert the bitmap to a drawable
        RoundedBitmapDrawable roundedPicture = RoundedBitmapDrawableFactory.create(this.activity.getResources(), img);
        // Uses the radius in effect when the image arrives, so setCornerRadius has to be called
        // before the load completes.
        roundedPicture.setCornerRadius(cornerRadius);

        if (this.view != null) {
            Drawable currentview = this.view.getBackground();
            if(currentview != null){
                // Index 0 is drawn first, so the loaded image sits beneath the existing background
                // instead of replacing it.
                Drawable[] newLayers = new Drawable[2];
                newLayers[0] = roundedPicture;
                newLayers[1] = currentview;
                LayerDrawable drawable = new LayerDrawable(newLayers);
                this.view.setBackground(drawable);
            } else
            this.view.setBackground(roundedPicture);
        }
    }

    public boolean detachView() {
        // Only a view that currently has a parent is removed; either way the reference is cleared
        // and true is returned.
        if (this.view != null && this.view.getParent() != null) {
            ((ViewGroup)this.view.getParent()).removeView(this.view);
        }
        this.view = null;
        return true;
    }

    public CcmdActivity getActivity() {
        // Resolved from the view and cached; if no activity is found it stays null and the next
        // call searches again.
        if(this.activity == null){
            this.activity = findActivity(this.view);
        }
        return this.activity;
    }

    public View getView() {
        return this.view;
    }

    public View bindView(JsonData context) {
        // A detached handler binds nothing and returns null.
        if (this.view == null) {
            return null;
        }
        // Value and analytics tag are resolved before the LOAD actions are applied to the new data
        // context.
        this.element.resolveValue();
        this.element.resolveAnalyticsTag();
        // With no LOAD actions the data step is skipped and the view is only attached.
        if(actions.size() > 0){
            ActionDispatcher.applyDataUnlessPopupBlocked(actions, context,this.element);
        }
        return attachView();
    }

    /**
     * Configure the radius of the corners for the view
     * @param radius the radius of the corners in pixels
     */
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    /**
     * @param view the view to set
     */
    public void setView(View view) {
        this.view = view;
    }

    public void invalidate() {
        // Does nothing after detachView has cleared the view.
        if (this.view != null) {
            this.view.invalidate();
        }
    }

    public void runActions() {
        // Each stored action is cast to the ccmd ActionDispatcher type, has its page stack cleared
        // and is removed from the registry; the actions list itself keeps its entries.
        Iterator itr = this.actions.iterator();
        com.quaridor.ccmd.ui.ActionDispatcher action;
        while (itr.hasNext()) {
            action = (com.quaridor.ccmd.ui.ActionDispatcher) itr.next();
            action.clearStackForPage();
            ActionRegistry.getInstance().removeAction(action);
        }
    }

}
