/*
 * Builds a list container's view in one of three forms and keeps its scroll position across
 * rebuilds. The carousel and group forms use a RecyclerView whose cursor, the first completely
 * visible position, is cached per root name and instance and restored on creation. The default
 * form is a ScrollView over the children, whose offsets are cached as scrollX and scrollY. The
 * scroll listener and runnable classes reach the private cursor, scroll view and list logic
 * through static bridge methods. Load and failure callbacks run on the UI thread and either reload
 * this element or pass the binding down to its children.
 */
package app.pagelist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.rocketrewards.R;

import app.action.ViewHelper;
import app.action2.DataLoader2;
import app.action2.JsonData;
import app.action2.VariableStore;

public abstract class ListPageView extends ContainerElement {
    /**
     * The last first-completely-visible position seen by the scroll runnables; a new position
     * equal to it is not saved again. Reset to 0 by clearViewHolder.
     */
    private int lastCursorPosition = 0;
    /**
     * Set only by createDefaultView, so it stays null for carousel and group views.
     */
    private ScrollView scrollView;

    public ListPageView(JsonData data, PageComponent parent, int index) {
        super(data, parent, index);
    }

    /**
     * Carousel form: always attaches a LinearSnapHelper, restores the cached cursor, and records
     * the cursor through CursorScrollListener while scrolling.
     */
    @Override
    public View createCarouselView(JsonData data) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        layoutView(recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Orientation comes from index, so it must be 0 (horizontal) or 1 (vertical);
        // LinearLayoutManager rejects other values.
        linearLayoutManager.setOrientation(index);
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(linearLayoutManager);
        LinearSnapHelper snapHelper = new LinearSnapHelper();

        snapHelper.attachToRecyclerView(recyclerView);

        // Example: a cached "cursor" of 4 scrolls to item 4 and points scrollTarget at 4; with no
        // cached value the target is set to 0 and the list stays at its start.
        Integer cursor = PageComponent.getCachedInteger(getRoot().getName(), instanceId, "cursor" );


        if(cursor != null){
            recyclerView.scrollToPosition(cursor);
            if(scrollTarget!=null){
                scrollTarget.setTargetIndex(cursor);
            }
        }else{
            if(scrollTarget!=null){
                scrollTarget.setTargetIndex(0);
            }

        }

        recyclerView.addOnScrollListener(new CursorScrollListener(this, linearLayoutManager));
        addPreDrawListener(recyclerView);
        tagView(recyclerView);
        ElementListAdapter adapter = new ElementListAdapter(data, this);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Group form: snaps only in snap mode, restores the cached cursor without touching
     * scrollTarget, arms one load-more request, and picks a scroll listener by isSnapMode().
     */
    @Override
    public View createGroupView(JsonData data) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        layoutView(recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(index);
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(linearLayoutManager);

        PageComponent cursorElement = getRoot();
        if (snapMode) {
            LinearSnapHelper snapHelper = new LinearSnapHelper();

            snapHelper.attachToRecyclerView(recyclerView);
        }


        Integer cursor= PageComponent.getCachedInteger(cursorElement.getName(), instanceId, "cursor" );
        if(cursor != null){
            recyclerView.scrollToPosition(cursor);
        }

        // Arms loadMoreIfNeeded, which clears it on its first request, so a built view asks for
        // more data once unless needsRefresh is set true again.
        needsRefresh = true;
        addPreDrawListener(recyclerView);
        tagView(recyclerView);
        ElementAdapter
                adapter;


            adapter = new ElementAdapter(data, getBinding(), this);


        recyclerView.setAdapter(adapter);



        // Snap mode hands load-more and selection publishing to PageScrollListener; otherwise
        // every scroll both checks for load-more and fires view events for newly revealed items.
        if (isSnapMode()) {
            recyclerView.addOnScrollListener(new PageScrollListener(this, linearLayoutManager));
        } else {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    loadMoreIfNeeded(linearLayoutManager, dy);
                    onScrolledDown(linearLayoutManager, dy);
                }
            });
        }

        // Never removed, so clearValues runs on every global layout of the list, not only the
        // first.
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               VariableStore.getInstance().clearValues();
            }
        });


        return recyclerView;
    }

    /**
     * Caches the cursor on every scroll, including -1 when no item is fully visible, then on
     * downward scrolls requests more data once the visible window reaches the last item.
     */
    private void loadMoreIfNeeded(LinearLayoutManager linearLayoutManager, int dy) {
        Integer cursor = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        PageComponent.putCachedValue(this.getRoot().getName(), instanceId, "cursor", cursor +"");


        if (dy > 0) {

            startIndex = linearLayoutManager.getChildCount();
            startOffset = linearLayoutManager.getItemCount();;
            firstChildIndex = linearLayoutManager.findFirstVisibleItemPosition();



            // Example: 5 children on screen, first visible item 15 and 20 items in all give 5 + 15
            // >= 20, so the request is sent; with first visible 14 it is not.
            if(needsRefresh && startIndex+firstChildIndex >= startOffset){
                needsRefresh = false;
                DataLoader2.Companion.getInstance().loadMoreDataManager(getActivity(), ViewHelper.getRootName(getBinding()), new JsonData());
            };
        }


    }

    /**
     * pendingIndex holds the furthest last-visible position reached while scrolling down, and only
     * a new, higher position fires an event. Example: from -1, last visible 3 just records 3; when
     * item 4 comes into view pendingIndex becomes 4 and its view is activated. Upward scrolls
     * never fire.
     */
    private void onScrolledDown(LinearLayoutManager linearLayoutManager, int dy) {


        if (dy > 0) { // Check for scroll down
            if (pendingIndex == -1) {

                pendingIndex = linearLayoutManager.findLastVisibleItemPosition();

            } else if (pendingIndex < linearLayoutManager.findLastVisibleItemPosition()) {

                pendingIndex = linearLayoutManager.findLastVisibleItemPosition();

                View currentElement = linearLayoutManager.findViewByPosition(pendingIndex);
                activateTaggedView(currentElement);

            }
        }


    }


    /**
     * Default form: a ScrollView around a PercentLinearLayout holding every child's view, built in
     * child order from the same data.
     */
    @Override
    public View createDefaultView(JsonData data) {
        scrollView = new ScrollView(getActivity());
        scrollView.setVerticalScrollBarEnabled(false);

        layoutView(scrollView);
        // fillViewport stretches the content to at least the ScrollView's height when the children
        // are shorter.
        scrollView.setFillViewport(true);
        PercentLinearLayout l = new PercentLinearLayout(getActivity(), null);
        l.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(index);

        addPreDrawListener(l);
        tagView(l);

        // Without an activity no children are built and the layout stays empty.
        if (getActivity() != null) {
            for (PageComponent child : (List<PageComponent>) getChildren()) {
                {
                    l.addView(child.buildView(getActivity(), data));
                }
            }
        }

        // Set a SCROLL CHANGE listener
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Handle the scroll change
                for (PageComponent component : (List<PageComponent>) getChildren()) {
                    // Every child is told of every scroll change, in child order, and then checks
                    // whether it became visible.
                    component.onScroll(scrollView);
                    component.fireViewIfVisible(); // SCROLL CALLS VISIBILITY
                }
            // Save the scroll position so it can be restored later
            if (scrollX > 0 || scrollY > 0) {

                // (0,0) is never written, so after scrolling back to the top the cache still holds
                // the last nonzero offsets.
                PageComponent.putCachedValue(getRoot().getName(), instanceId, "scrollX", "" + scrollX);
                PageComponent.putCachedValue(getRoot().getName(), instanceId, "scrollY", "" + scrollY);
            }
            }
        });

        scrollView.addView(l);


        if(data != null ) {
            // Restore is opt-in: withPreviousState must equal "true" in any letter case, e.g.
            // "TRUE"; any other value leaves the view at its start.
            if (data.hasKey("withPreviousState") && data.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {

                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ScrollRestoreListener(this));
            }
        }

        return scrollView;
    }


    // Helper method to create a linear layout with the specified orientation
    public ViewGroup createLinearLayout(Context context) {
        PercentLinearLayout2 l = new PercentLinearLayout2(context, null);
        l.setLayoutParams(new PercentLinearLayout2.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(index);

        return l;
    }


    // Creates a transparent spacer view sized by the matching padding value
    public View createPaddingView(String type) {
        View paddingView;
        // Only paddingT, paddingB, paddingL and paddingR are recognised; any other type returns
        // null, so callers must check the result. Each spacer is full width and its height is the
        // chosen padding's toPixels(0) value.
        switch (type) {
            case "paddingT":
                paddingView = new PercentLinearLayout(getActivity(), null);
                paddingView.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTop.toPixels(0)));
                ((PercentLinearLayout) paddingView).setOrientation(LinearLayout.HORIZONTAL);
                paddingView.setBackgroundColor(Color.TRANSPARENT); // make the background transparent
                return paddingView;
            case "paddingB":
                paddingView = new PercentLinearLayout(getActivity(), null);
                paddingView.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottom.toPixels(0)));
                ((PercentLinearLayout) paddingView).setOrientation(LinearLayout.HORIZONTAL);
                paddingView.setBackgroundColor(Color.TRANSPARENT); // make the background transparent
                return paddingView;
            case "paddingL":
                paddingView = new PercentLinearLayout(getActivity(), null);
                paddingView.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingLeft.toPixels(0)));
                ((PercentLinearLayout) paddingView).setOrientation(LinearLayout.HORIZONTAL);
                paddingView.setBackgroundColor(Color.TRANSPARENT); // make the background transparent
                return paddingView;
            case "paddingR":
                paddingView = new PercentLinearLayout(getActivity(), null);
                paddingView.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingRight.toPixels(0)));
                ((PercentLinearLayout) paddingView).setOrientation(LinearLayout.HORIZONTAL);
                paddingView.setBackgroundColor(Color.TRANSPARENT); // make the background transparent
                return paddingView;
            default:
                return null;
        }


    }

    /**
     * Removes the ScrollView from its parent ViewGroup so it can be added to a new one, since
     * Android throws when a view that still has a parent is added again. Does nothing before
     * createDefaultView has run.
     */
    public void detachScrollView() {
        if (scrollView != null) {
            if (scrollView.getParent() != null) {
                if (scrollView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) scrollView.getParent()).removeView(scrollView);
                }
            }
        }
    }


    @Override
    public void render() {

    }

    /**
     * When this element is selected for the binding it reloads itself and then restores the snap
     * selection or refreshes the adapters; otherwise it only restores the list position and
     * forwards the binding to every child. Nothing runs without an activity.
     */
    @Override
    public void onLoaded(String binding) {

        if (getActivity() != null)

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view holder can be cleared between posting and running, so it is checked
                    // here.
                    if (viewHolder == null) return;

                    if (isSelectedFor(binding)) {
                        JsonData jData = new JsonData();
                        jData.putBoolean("isFirstTimePageLoad", true);

                        // A bound element refreshes its children; an unbound one dispatches an
                        // update marked as a first page load.
                        if (bound)
                            refreshChildren();

                        if (!bound) {
                            dispatchUpdate(jData);
                        }

                        if (hasBinding()) {

                            // With a binding, the view holder's view must be the RecyclerView made
                            // by the group or carousel form, or the cast fails.
                            RecyclerView rv = ((RecyclerView) viewHolder.getView());

                            // Scrolling or changing adapters while RecyclerView computes layout
                            // can throw, so the whole reset is skipped then.
                            if (!rv.isComputingLayout()) {
                                resetState();
                                if (snapMode) {

                                    // Reads the same key ScrollIdleRunnable writes, binding plus
                                    // "[selected]"; empty or negative values leave the list in
                                    // place, and a non-numeric value makes parseInt throw.
                                    String cursor = VariableStore.getInstance().getCounterValue(getBinding()+"[selected]");
                                    if (!(TextUtils.isEmpty(cursor)) && (Integer.parseInt(cursor) >= 0)) {

                                        rv.smoothScrollToPosition(Integer.parseInt(cursor));

                                    }

                                } else {
                                    ((ElementAdapter) rv.getAdapter()).refreshAdapters(rv);
                                }
                            }

                        } else {

                            for (PageComponent component : (List<PageComponent>) getChildren()) {
                                component.onLoaded(binding);

                            }
                        }

                    } else {


                        if (hasBinding()) {
                            RecyclerView rv = ((RecyclerView) viewHolder.getView());

                            String cursor = VariableStore.getInstance().getCounterValue(getBinding()+"[selected]");
                            // Here the jump is immediate, and an empty counter scrolls to position
                            // 0.
                            rv.scrollToPosition( Integer.parseInt(cursor.equals("") ? "0" : cursor));

                        }

                        for (PageComponent component : (List<PageComponent>) getChildren()) {
                            {
                                component.onLoaded(binding);
                            }

                        }
                    }
                }
            });
    }

    /**
     * Mirrors onLoaded for failures: a matching binding clears and reloads this element, and any
     * other binding is only forwarded to the children.
     */
    @Override
    public void onFailed(String binding) {

        // Checked before posting so nothing is queued for an element without a view, and again
        // inside because it can be cleared before the runnable runs.
        if(getViewHolder() == null){

            return;
        }

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (viewHolder == null) return;
                    //***** If the binding matches, this element reloads itself. If not, we only update the children

                    if (matchesBinding(binding)) {

                        clearViewHolder2();

                        JsonData jData = new JsonData();
                        jData.putBoolean("isFirstTimePageLoad", true);

                        dispatchUpdate(jData);


                        if (hasBinding()) {

                            RecyclerView rv = (RecyclerView) viewHolder.getView();
                            if (!rv.isComputingLayout()) {
                                ((ElementAdapter) rv.getAdapter()).refreshAdapters(rv);
                            }
                            // Unlike onLoaded, resetState runs even while the RecyclerView is
                            // computing layout; only the adapter refresh is skipped.
                            resetState();

                        } else {
                            for (PageComponent component : (List<PageComponent>) getChildren()) {
                                {
                                    component.onFailed(binding);

                                }

                            }
                        }


                    } else {

                        for (PageComponent component : (List<PageComponent>) getChildren()) {
                            {
                                component.onFailed(binding);

                            }

                        }
                    }


                }


            });
    }

    /**
     * Fires the view event of the PageComponent tagged on the view, then passes that component's
     * own view to onScroll as a ScrollView. Any exception, such as from a null view or a view that
     * is not a ScrollView, is printed and swallowed so scrolling goes on; the event has already
     * fired if the cast fails.
     */
    private void activateTaggedView(View view) {
        try {
            // Retrieve the custom tag from the view
            PageComponent component = (PageComponent) view.getTag(R.id.view_element_tag);

            // Check if the component is valid and activate if necessary
            if (component != null) {
                component.fireViewEvent();
                component.onScroll((ScrollView) component.getViewHolder().getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pendingIndex rule as onScrolledDown, but it fires the child's view event on every call,
     * even when the index did not grow. The adapter position indexes getChildren(), so list
     * positions must match child order; e.g. last visible 6 fires child 6.
     */
    private void selectLastVisible(LinearLayoutManager linearLayoutManager) {

        if (pendingIndex == -1) {

            pendingIndex = linearLayoutManager.findLastVisibleItemPosition();

        } else if (pendingIndex < linearLayoutManager.findLastVisibleItemPosition()) {

            pendingIndex = linearLayoutManager.findLastVisibleItemPosition();
        }

        if (pendingIndex > -1) {

            // An empty child list returns before get(pendingIndex) is reached.
            if(getChildren().size() == 0){
                return;
            }
            if(getChildren().get(pendingIndex) == null){
                return;
            }
            ((PageComponent) getChildren().get(pendingIndex)).fireViewEvent();

        }


    }


    @Override
    public void clearViewHolder() {

        super.clearViewHolder();
        // Reset so a rebuilt list is not compared with the old list's position; with a stale 5, a
        // first visible 5 would be skipped as unchanged.
        lastCursorPosition = 0;
    }

    /**
     * These static methods let the listener and runnable classes act on a given page's private
     * cursor, scroll view and methods.
     */
    static int getLastCursorPosition(ListPageView page) {

        return page.lastCursorPosition;

    }

    static ScrollView getScrollView(ListPageView page) {

        return page.scrollView;

    }

    static void setLastCursorPosition(ListPageView page, int cursorPosition) {

        page.lastCursorPosition = cursorPosition;

    }

    static void selectLastVisibleFrom(ListPageView page, LinearLayoutManager linearLayoutManager) {
        page.selectLastVisible(linearLayoutManager);
    }

    static void loadMoreFrom(ListPageView page, LinearLayoutManager linearLayoutManager, int dy) {
        page.loadMoreIfNeeded(linearLayoutManager, dy);
    }

    /**
     * Refreshes the whole adapter, but only when the view is a RecyclerView that is not computing its layout.
     */
    @Override
    public void onSelectionChanged(int position) {

        if (viewHolder != null) {
            if (viewHolder.getView() != null) {
                if (viewHolder.getView() instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) viewHolder.getView();

                    if (!recyclerView.isComputingLayout()) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
