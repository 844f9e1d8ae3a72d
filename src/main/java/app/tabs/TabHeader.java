/*
 * Builds a horizontal RecyclerView of tab buttons from the children of its params and keeps each
 * tab's normal or selected look in step with the current selection. buildTabs wraps each header
 * node in a vertical holder: child 0 is the normal button, an optional child 1 is the selected
 * variant, and a SelectTab action targets the parent TabsWidget. With a binding, list rows are
 * TabHeader copies from getOrCreateChild, each fixed to one position; otherwise the header's own
 * children are the tabs. onTabSelected records a pending position, which updateTabStates and
 * applyPendingScroll apply either at once or after LayoutReadyListener marks the header ready.
 */
package app.tabs;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.TabsWidget;
import com.quaridor.ccmd.ui.PageComponent;

import app.action.MessageQueue;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.pagelist.ElementAdapter;
import app.pagelist.ListPageView;
import app.ui.VerticalContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public  class TabHeader extends ListPageView {
    /**
     * Index shown as selected; -1 means none, and bound copies get their row position through
     * selectTab.
     */
    private int selectedIndex = -1;
    /**
     * Set true only by LayoutReadyListener; until then unbound selections are only recorded in
     * pendingScroll.
     */
    private boolean ready = false;
    /**
     * Last position passed to onTabSelected; applyPendingScroll resets it to -1 after scrolling.
     */
    private int pendingScroll = -1;
    /**
     * Positions for which getOrCreateChild has made a row copy; updateTabStates restyles only
     * these.
     */
    private HashSet tabIndices = new HashSet<>();


    public TabHeader(JsonData params, PageComponent parent) {
        super(params, parent,0);
        // A type other than ContainerHorizontal queues a warning naming root, parent and header,
        // and construction continues.
        if (!getOriginalParams().getStringOrEmpty("type").equalsIgnoreCase("CONTAINERHORIZONTAL")) {
            MessageQueue.enqueue("Tab Header should be ContainerHorizontal : " + getRoot().getName() + "-" + getParent2().getName() + "-" + getName());
        }
        setBinding( parent.getBinding());
        if (!(getChildren().size() != 0)) {
            addChildren(buildTabs());
        }

        layoutCallback = new LayoutReadyListener(this);
    }

    int getPendingScroll() {
        return pendingScroll;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    private void selectTab(int tabName) {

        // With a binding, buildTabs returns nothing while selectedIndex is -1, so the index must
        // be set before rebuilding.
        this.selectedIndex = tabName;

        clearChildren();
        List children = buildTabs();


        addChildren(children);
    }
    @Override
    public  View createGroupView(JsonData page) {
        RecyclerView tabList = new RecyclerView(getActivity());
        layoutView(tabList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(index);
        tabList.setId(View.generateViewId());
        tabList.setLayoutManager(layoutManager);
        String root = getRoot().getName();

        // Restores any scroll position cached for this root name and instance id under the cursor
        // key.
        Integer cachedCursor = PageComponent.getCachedInteger(root, this.instanceId.intValue(), "cursor");
        if (cachedCursor != null) tabList.scrollToPosition(cachedCursor);

        // The parent must be a TabsWidget; with auto-scroll selection on, scrolling itself picks
        // the tab.
        if (((TabsWidget)getParent2()).isAutoScrollSelect()){
            tabList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int lastPosition = -1;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    // When scrolling stops, the last middle position goes to the parent as a
                    // string tab name; -1 means onScrolled never ran.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition != -1) {
                        ((TabsWidget)getParent2()).setSelectedTab(""+lastPosition);
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // the tab in the middle of the visible range counts as the current one
                    int middlePosition = (firstVisiblePosition + lastVisiblePosition) / 2;

                   // For example, visible items 2 to 6 give (2+6)/2 = 4, restyled now and selected
                   // once scrolling is idle.
                   lastPosition = middlePosition;
                   updateTabStates(middlePosition);

                }
            });
        }
        addPreDrawListener(tabList);

        tagView(tabList);
        ElementAdapter tabAdapter = new ElementAdapter(page, getBinding(), this );

        tabList.setAdapter(tabAdapter);
        tabList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                VariableStore.getInstance().clearValues();
            }
        });
        return tabList;
    }

    @Override
    public void clearViewCache() {
        viewElements.clear();
    }

    @Override
    public ContainerElement getOrCreateChild(View originalLayout, int position) {

        // Each row is a new TabHeader parsed from the string form of the original params, sharing
        // this header's parent.
        JsonData originalParams = new JsonData(this.getOriginalParams().toString());
        TabHeader tabContent = new TabHeader(originalParams, getParent2());
        tabContent.setActivity(this.getActivity());
        // When bound, the copy's constructor built no tabs because selectedIndex was -1; selectTab
        // sets the position and builds them.
        tabContent.selectTab(position);
        // Cached by row view so updateTabStates can reach every created copy.
        this.viewElements.put(originalLayout, tabContent);
        (  tabIndices).add(position);
        return tabContent;
    }

    public List buildTabs() {

        List tabButtons = new ArrayList();

        if (hasBinding()){
            //do not instantiate the tabs until an update has been received
            if (selectedIndex == -1)
                return tabButtons;
        }

        // Parsed from the string form of the original params; the remove calls below act on this
        // parsed instance.
        JsonData params = new JsonData(this.getOriginalParams().toString());


        List headerNodes = (params.getChildren());
        List selectedChildren = params.getList("selectedChildren");

        int childrenSize = headerNodes.size();

        for (int i = 0; i < childrenSize; i++) {

            JsonData tab = (JsonData)headerNodes.get(i);
            String tabsHWidth = "100%";
            String tabsVHeight = "100%";
            String sizeV = "";
            // A tab's own sizeV and sizeH move to its holder; without them the holder stays at
            // 100%.
            if (!(TextUtils.isEmpty(tab.getStringOrEmpty ("sizeV")))) {
                sizeV = tab.getStringOrEmpty ("sizeV");
                tab.remove("sizeV");
                tabsVHeight = sizeV;
            }
            if (!(TextUtils.isEmpty(tab.getStringOrEmpty ("sizeH")))) {
               String sizeH = tab.getStringOrEmpty ("sizeH");
               tab.remove("sizeH");
               tabsHWidth = sizeH;
            }

            JsonData tabHolder = new JsonData("{}");
            tabHolder.putString("type", "ContainerVertical");
            tabHolder.putString("name", "tab_" + i);
            tabHolder.putString("sizeV", tabsVHeight);
            tabHolder.putString("sizeH", tabsHWidth);

            tabHolder.addToList("children", tab);

             JsonData cmd = new JsonData();
            // Unbound headers give each tab a SelectTab for its own index; bound copies give every
            // tab the copy's selectedIndex.
            if (!hasBinding())
                cmd = new JsonData("{\n" +
                        "                        \"cmd\": \"SelectTab\",\n" +
                        "                        \"target\": \""+this.getParent2().getName()+"\",\n" +
                        "                        \"tabName\": \""+i+"\"\n" +
                        "                      }");

             else if (selectedIndex != -1)
                 cmd = new JsonData("{\n" +
                        "                        \"cmd\": \"SelectTab\",\n" +
                        "                        \"target\": \""+this.getParent2().getName()+"\",\n" +
                        "                        \"tabName\": \""+selectedIndex+"\"\n" +
                        "                      }");


            //todo: if i specify states why it still highlights the default one
            if (tab.hasKey("actions")){
                // Existing actions move to the holder, with the SelectTab command appended after
                // them.
                List actions = tab.getList("actions");
                tabHolder.putList("actions", actions);
                tabHolder.addToList("actions", cmd); //we need to know this is a Tab Button
                tab.remove("actions");
            } else
                tabHolder.addToList("actions", cmd); //we need to know this is a Tab Button



            // Selected variants are added only when selectedChildren matches the headers one to
            // one; 3 headers with 2 selected entries give no holder a second child.
            if (selectedChildren.size() == childrenSize){
                JsonData selectedTab = (JsonData)selectedChildren.get(i);
                if (!(TextUtils.isEmpty(selectedTab.getStringOrEmpty ("sizeV")))) {

                    selectedTab.remove("sizeV");

                }
                if (!(TextUtils.isEmpty(selectedTab.getStringOrEmpty ("sizeH")))) {
                    selectedTab.remove("sizeH");

                }
                // Becomes child 1, which updateTabStates shows for the selected tab while
                // collapsing child 0.
                tabHolder.addToList("children", selectedTab); //selected state tab button
            }

            PageComponent tabContainer = create(tabHolder, this);
            if (tabContainer != null)
                tabButtons.add(tabContainer);

        }

        return tabButtons;
    }

    public void scrollToTab(int index){
        RecyclerView tabList = (RecyclerView) getViewHolder().getView();
        tabList.getLayoutManager().scrollToPosition(index);
    }

    public void updateTabStates(int selectedIndex){

        if (selectedIndex == -1) return;

        if (hasBinding()) {

            // A position without a created row is scrolled to instead of restyled.
            if ((tabIndices).contains(selectedIndex)){

                for (Object tabObj: viewElements.entrySet()) {
                    Map.Entry<View, TabHeader> tabContent = (  Map.Entry<View, TabHeader> ) tabObj;
                    int curSelectedIndex = tabContent.getValue().selectedIndex;
                    List tabChildren = tabContent.getValue().getChildren();
                    VerticalContainer tabButtons = (  VerticalContainer)tabChildren.get(0);

                    if (tabButtons == null) continue;

                    // Single-child holders have no selected variant and stay unchanged; the
                    // matching row shows child 1 and hides child 0, others the reverse.
                    if (tabButtons.getChildren().size() > 1){
                        if (curSelectedIndex == selectedIndex) {
                            ((PageComponent) tabButtons.getChildren().get(0)).collapse();
                            ((PageComponent) tabButtons.getChildren().get(1)).show();

                        } else {
                            ((PageComponent) tabButtons.getChildren().get(0)).show();
                            ((PageComponent) tabButtons.getChildren().get(1)).collapse();
                        }
                    }
                }

            } else {

                scrollToTab(selectedIndex);

            }

        }
        else {
            // For example, selectedIndex 2 with four holders shows the selected variant on holder
            // 2 and the normal button on 0, 1 and 3.
            for(int i = 0; i < this.getChildren().size(); i++) {
                List tabChildren = getChildren();
                ContainerElement tabButtons = (  ContainerElement)tabChildren.get(i);

                if (tabButtons == null) continue;

                if (tabButtons.getChildren().size() > 1){
                    if (i == selectedIndex) {
                        ((PageComponent) tabButtons.getChildren().get(0)).collapse();
                        ((PageComponent) tabButtons.getChildren().get(1)).show();
                    } else {
                        ((PageComponent) tabButtons.getChildren().get(0)).show();
                        ((PageComponent) tabButtons.getChildren().get(1)).collapse();
                    }
                }
            }
        }

    }

    public void applyPendingScroll(int selectedIndex){

        // Runs only with a binding and once per recorded selection; unbound headers keep
        // pendingScroll set.
        if (pendingScroll != -1 && hasBinding()){
            RecyclerView tabList = (RecyclerView) getViewHolder().getView();
            LinearLayoutManager layoutManager = (LinearLayoutManager) tabList.getLayoutManager();
            // The offset is the width of the first attached item view, so at least one item must
            // be laid out.
            layoutManager.scrollToPositionWithOffset(selectedIndex, layoutManager.getChildAt(0).getWidth());
            pendingScroll = -1;
        }

    }

    @Override
    public void onFailed(String message) {
    }


    public void onTabSelected(int position){

        // Recorded first so LayoutReadyListener can replay it if layout has not finished.
        pendingScroll = position;

        if (hasBinding()) {
            // A position whose row exists is restyled and scrolled to; otherwise the list only
            // scrolls toward it.
            if (tabIndices.contains(position)) {

                updateTabStates(position);
                applyPendingScroll(position);

            } else scrollToTab(position);

        } else {
            if (ready) {
                updateTabStates(position);
                applyPendingScroll(position);
            }
        }
    }
}
