/*
 * Builds a text button page component from JSON parameters and theme data. The constructor reads
 * alignment into two gravity fields. buildView puts them on a new Button, wraps it in a
 * SwipeTouchHandler, swaps its touch handling for a click listener and then calls dispatchUpdate.
 * render later copies the component's value into the button text, and readStyle picks the
 * background image, background colour and text colour from the theme. A tap is reported to
 * analytics and dispatched as a CLICK event half a second later, on the activity's UI handler.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import app.account2.AnalyticsTracker;
import app.action.ActionDispatcher;
import app.action2.JsonData;

public class ButtonWidget extends PageComponent {
    private Button button;
    private String rippleValue="";
    /**
     * Refers to this instance; the nested click runnable passes it to analytics tracking.
     */
    private PageComponent self=this;
    protected int verticalGravity;
    protected int horizontalGravity;

    public ButtonWidget(JsonData param, PageComponent parent) {
        super( param, parent);
        applyTextAlignment(param);
    }

    /**
     * Reads from getOriginalParams rather than the param argument; a missing key falls back to MID
     * on that axis.
     */
    private void applyTextAlignment(JsonData param){

        String horizontalAligning = getOriginalParams().getString("textAlignH", "MID");
        horizontalGravity = parseHorizontalAlign( horizontalAligning );
        String verticalAligning = getOriginalParams().getString("textAlignV", "MID");
        verticalGravity = parseVerticalAlign( verticalAligning );
    }

    @Override
    public View buildView( CcmdActivity activity, JsonData context) {
        setActivity(activity);

        button = new Button(activity);
        button.setMinHeight(0);
        button.setMinWidth(0);

        button.setPadding(0,0,0,0);
        button.setAllCaps(false);

        // The horizontal and vertical alignment values are OR-ed into the single gravity value
        // that setGravity takes.
        int gravity = horizontalGravity | verticalGravity;
        button.setGravity(gravity);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a resource id, so the button
        // gets the theme's pressed feedback instead of the default button background.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        button.setBackgroundResource(outValue.resourceId);

        viewHolder=new SwipeTouchHandler(button, this);
        // Clears any touch listener the handler's constructor attached to this view, so taps reach
        // only the click listener below and are not dispatched twice.
        viewHolder.getView().setOnTouchListener(null);
        viewHolder.getView().setOnClickListener(new ClickListener(this));

        dispatchUpdate(context);
        return viewHolder.getView();
    }

    class ClickListener implements View.OnClickListener{
        final ButtonWidget widget;

        ClickListener(ButtonWidget widget) {
            this.widget = widget;
        }

        class ClickRunnable implements Runnable {
             final ClickListener listener;
             final View view;

            ClickRunnable(ClickListener listener, View view) {
                this.listener = listener;
                this.view = view;
            }

            @Override
            public void run() {
                AnalyticsTracker.companion.getInstance().trackElementEvent("Tap", listener.widget.self);
                ActionDispatcher.handleEvent(listener.widget, "CLICK", listener.widget.getActivity(), view);
            }
        }

        @Override
        public void onClick( View view ) {
            // Each tap posts its own delayed runnable, so several quick taps each fire their own
            // tracking and CLICK dispatch 500 ms later.
            int delayInMillis = 500; // 500 ms

            this.widget.getActivity().getUiHandler().postDelayed(
                new ClickRunnable(this, view),
                delayInMillis
            );
        }
    }

    @Override
    public void render(){
        Button btn = (Button)viewHolder.getView();
        btn.setText(value);
    }

    @Override
    protected void readStyle(JsonData theme) {
        rippleValue = theme.getString("ripple","");
        // Only the case-insensitive string true selects the built-in ripple image; any other
        // value, or an empty one, takes backImage from the theme.
        if(!TextUtils.isEmpty(rippleValue)){
            if(rippleValue.equalsIgnoreCase("true")){
                backImage = "ripple_effect";
            }else {
                backImage = theme.getStringOrEmpty("backImage");
            }
        }else {
            backImage = theme.getStringOrEmpty("backImage");
        }

        // A background colour is read only when no background image was chosen.
        if (TextUtils.isEmpty(backImage))
            backColor = theme.getColor("backColor");

        // foreColor keeps its current value unless the theme has that key.
        if (theme.hasKey("foreColor"))
            foreColor = theme.getColor("foreColor");
    }
}
