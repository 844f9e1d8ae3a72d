/*
 * A page component that puts its content inside a vertical ScrollView over a PercentFrameLayout.
 * createDefaultView builds every child once; createGroupView builds copies of the first child, one
 * per index up to a bound count, each with its own path prefix. onLoaded and onFailed move to the
 * UI thread, send a first-load update, then rebuild the copies or pass the event down to the
 * children. There is no carousel form, so createCarouselView returns null.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.widget.ScrollView;

import androidx.percentlayout.widget.PercentFrameLayout;

import app.action2.JsonData;
import app.action2.VariableStore;

import java.util.List;

public class ScrollPageView extends ContainerElement {

    public ScrollPageView(JsonData params, PageComponent parent) {
        super(params, parent, 1);
    }

    /**
     * Builds one page view per index from 0 up to the bound count, setting the index variable
     * before resolving each path. A null value builds nothing, a non-numeric value throws
     * NumberFormatException, and zero adds no views but still clears the variable. Views of an
     * earlier build are removed first.
     */
    private void buildPageViews(PercentFrameLayout pageView, JsonData data) {
        // Clearing first lets onLoaded and onFailed build again into the same layout without
        // doubling the views.
        pageView.removeAllViews();
        // resolveValue refreshes value, which holds the count as a string and is read right after.
        resolveValue();
        // the last segment of the binding is the variable that holds the current index
        String bindingFieldName = getBinding().substring(getBinding().lastIndexOf(".") + 1);
        // With a binding such as "list.row" the variable is "row"; with no dot, lastIndexOf gives
        // -1 and the whole binding is the name.
        if (value != null) {
            // parseInt runs on every test of the loop, so value must not change inside the body; a
            // count of 3 builds indices 0, 1 and 2.
            for (int i = 0; i < Integer.parseInt(value); i++) {
                // The index is set before resolveKeys so the path for this pass can depend on it.
                VariableStore.getInstance().setValue(bindingFieldName, i);
                // resolve the binding path these views will be attached to
                String bindingPath = VariableStore.getInstance().resolveKeys(getBinding());

                // Each repetition parses its own params from the first child's serialized JSON.
                PageComponent component = PageComponent.create(new JsonData(getFirstElement().getOriginalParams().toString()), this);
                // Activity and path prefix are given to the new component before buildView creates
                // its view, so each copy is tied to its own path.
                component.setActivity(getActivity());
                component.setPathPrefix(bindingPath);
                pageView.addView(component.buildView(getActivity(), data));
            }
            // cleanup
            VariableStore.getInstance().removeValue(bindingFieldName);
        }
    }

    @Override
    public View createGroupView(JsonData data) {
        ScrollView scrollView;

        scrollView = new ScrollView(getActivity());

        // A null attribute set: the layout is made in code with no XML attributes.
        PercentFrameLayout pageView = new PercentFrameLayout(getActivity(),null);

        scrollView.addView(pageView);
        // Stretches the page to at least the scroll view's height when content is shorter.
        scrollView.setFillViewport(true);

        // The copies are built right away here, and built again on load through attachPageViews.
        buildPageViews(pageView, data);
        return scrollView;
    }

    @Override
    public View createDefaultView(JsonData data) {
        ScrollView scrollView;

        scrollView = new ScrollView(getActivity());

        PercentFrameLayout pageView = new PercentFrameLayout(getActivity(),null);

        scrollView.addView(pageView);
        scrollView.setFillViewport(true);

        // Full width and content height, so the page can grow past the screen and scroll.
        PercentFrameLayout.LayoutParams parentLp = new PercentFrameLayout.LayoutParams(PercentFrameLayout.LayoutParams.MATCH_PARENT, PercentFrameLayout.LayoutParams.WRAP_CONTENT);
        pageView.setLayoutParams(parentLp);

        // The pre-draw listener goes on the inner page layout, not on the ScrollView.
        addPreDrawListener(pageView);

        // Every child is built once, in list order, with the same data; in the frame layout later
        // children are drawn above earlier ones.
        for (PageComponent component: (List<PageComponent>) getChildren()) {
            View childView = component.buildView(getActivity(),data);
            pageView.addView(childView);
        }
        return scrollView;
    }

    @Override
    public View createCarouselView(JsonData data) {
        return null;
    }

    @Override
    public void onLoaded(String path) {

        // A component whose view was never built, or has been dropped, ignores the load.
        if (getViewHolder() == null) {
            return;
        }

        // Without an activity there is no UI thread to post to, so the event is dropped.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the holder can be cleared before this runnable reaches
                    // the UI thread.
                    if (viewHolder != null){
                        // Only a path this page is selected for rebuilds it; any other path is
                        // passed down so children bound to it can react.
                        if (isSelectedFor(path)) {

                            // A fresh object with only isFirstTimePageLoad set is both dispatched
                            // and handed to the builder as its data.
                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            // Sent before the page views are built, so they are created after the
                            // update.
                            dispatchUpdate(data);
                            if (hasBinding()) {
                                // Relies on the page layout being the ScrollView's only child, as
                                // set up in createGroupView and createDefaultView.
                                PercentFrameLayout pageView = (PercentFrameLayout) ((ScrollView) viewHolder.getView()).getChildAt(0);
                                attachPageViews(ScrollPageView.this, pageView, data);
                            } else {
                                // Without a binding there is nothing to repeat, so the children
                                // handle the path themselves.
                                for (PageComponent comp : (List<PageComponent>) getChildren()) {
                                    comp.onLoaded(path);
                                }
                            }

                        } else {
                            for (PageComponent comp : (List<PageComponent>) getChildren()) {
                                comp.onLoaded(path);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(String path) {

        if (getViewHolder() == null) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewHolder != null){
                        // Matches on the binding rather than on selection, and builds the page
                        // views even though the load failed.
                        if (matchesBinding(path)) {

                            JsonData dispatchData = new JsonData();
                            dispatchData.putBoolean("isFirstTimePageLoad", true);
                            dispatchUpdate(dispatchData);
                            // Same handling as in onLoaded, except that the children receive
                            // onFailed.
                            if (hasBinding()) {
                                PercentFrameLayout pageView = (PercentFrameLayout) ((ScrollView) viewHolder.getView()).getChildAt(0);
                                attachPageViews(ScrollPageView.this, pageView, dispatchData);
                            } else {
                                for (PageComponent comp : (List<PageComponent>) getChildren()) {
                                    comp.onFailed(path);
                                }
                            }
                        } else {
                            for (PageComponent comp : (List<PageComponent>) getChildren()) {
                                comp.onFailed(path);
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Static entry point so other code in the package can reach the private builder.
     */
    static void attachPageViews(ScrollPageView scrollPageView, PercentFrameLayout pageView, JsonData data) {
        // Calls into the instance's private builder; the caller must pass the layout that is the
        // ScrollView's first child.
        scrollPageView.buildPageViews(pageView,data);
    }
}
