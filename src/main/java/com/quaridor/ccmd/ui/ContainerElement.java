/*
 * Base for page components that hold an ordered list of child components and build one of three
 * view kinds. A group view is built when the container is bound to data, a carousel when snap mode
 * is on or another container links to it for scrolling, and a default view otherwise. Child order
 * comes from orderIndexes, which the constructor hands to PageLoader and sortChildren later reads.
 * Most lifecycle calls, such as activity, index, scroll, path prefix, params, reload and view
 * holder, are run on this element first and then on each child. buildView must run before the
 * scroll and layout listeners can act, because they read the view holder it creates.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.action2.JsonData;
import app.action2.PageLoader;
import app.pagelist.ListPageView;
import app.ui2.DebugLog;
import app.ui2.PercentValue;
import com.quaridor.ccmd.data.tools.ContentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContainerElement extends PageComponent{
    /**
     * This callback runs at most once, on the next global layout after it is set, and is then
     * cleared.
     */
    protected LayoutCallback layoutCallback;
    private static final String LOG_TAG = "e";
    /**
     * A copy-on-write list lets getOrCreateChild add children while other code iterates the list,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PageComponent> children =
            new CopyOnWriteArrayList<PageComponent>();
    private boolean scrollLinked;
    /**
     * Maps a child name to its sort position for compareChildren. A key may still hold a "|~"
     * template until sortChildren resolves it.
     */
    private final ConcurrentHashMap<String, Integer> orderIndexes = new ConcurrentHashMap();
    protected int startIndex;
    protected int startOffset;
    protected int firstChildIndex;
    protected int index;
    protected boolean needsRefresh = true;
    protected String scrollElementName = "";
    public ContainerElement scrollTarget;
    protected ContainerElement scrollParent;
    protected List<PageComponent> detachedChildren = new ArrayList<>();
    protected int pendingIndex = -1;
    protected String selectedChildName = "";
    protected int selectedChildIndex = -1;
    protected int targetIndex = -1;
    /**
     * Template for data-bound children, taken from the first child in chooseLayout and cloned in
     * getOrCreateChild.
     */
    private PageComponent firstElement;
    protected PercentValue paddingTop;
    protected PercentValue paddingBottom;
    protected PercentValue paddingLeft;
    protected PercentValue paddingRight;
    protected boolean snapMode;
    /**
     * One child component per recycled view, so a view that is shown again reuses its component.
     */
    protected HashMap<View, PageComponent> viewElements = new HashMap<>();

    public ContainerElement(JsonData params, PageComponent parent, int idx) {
        super(params, parent);
        index = idx;
        applySortOrder(children);
        // Both keys set the same flag, and scrollSnap is read second, so it wins: carousel "true"
        // with scrollSnap "false" leaves snap mode off. Any value other than "true", in any case,
        // counts as false.
        if (params.hasKey("carousel")) {
            snapMode = Boolean.parseBoolean(params.getStringOrEmpty("carousel"));
        }
        if (params.hasKey("scrollSnap")) {
            snapMode = Boolean.parseBoolean(params.getStringOrEmpty("scrollSnap"));
        }
        // The target may not be findable yet at this point; buildView calls this again, and the
        // null check on scrollTarget allows the retry.
        resolveScrollElement();
        paddingTop = params.getValueObject("paddingT", "0%");
        paddingBottom = params.getValueObject("paddingB", "0%");
        paddingLeft = params.getValueObject("paddingL", "0%");
        paddingRight = params.getValueObject("paddingR", "0%");
    }
    private View chooseLayout(View view, JsonData params) {
        // When bound, the first child is kept only as a template and the list is emptied, because
        // bound children are later made per view by getOrCreateChild.
        sortChildren();
        if (hasBinding()) {
            if (getChildren().size() > 0) {
                firstElement = (PageComponent) getChildren().get(0);
                clearChildren();
            }
            view = createGroupView(params);
        } else if (snapMode && !hasBinding()) {
            return createCarouselView(params);
        } else if (isScrollLinked() && !hasBinding()) {
            return createCarouselView(params);
        } else if (!hasBinding() && !snapMode) {
            view = createDefaultView(params);
        }
        return view;
    }

    private void resolveScrollElement() {
        if (this.parameters.hasKey("scrollElement") && TextUtils.isEmpty(scrollElementName)) {
            scrollElementName = this.parameters.getStringOrEmpty("scrollElement");
        }
        if (scrollTarget == null && !TextUtils.isEmpty(scrollElementName)) {
            // The named component is cast to ContainerElement, so the name must refer to a
            // container.
            scrollTarget = (ContainerElement) (findComponent(scrollElementName, null));
        }
        if (scrollTarget != null) {
            scrollTarget.linkScrollParent(this);
        }
    }

    // Replaces a templated sort key by its resolved form, keeping its order index.
    private void remapSortKey(String key) {
        if (key.contains("|~")) {
            String resolvedKey = ContentUtils.resolveWithData(key, baseParams);
            // The index is read before the key is removed. A blank resolution puts the templated
            // key back unchanged, while "row|~x" resolving to "rowA" moves its index to "rowA".
            int idx  = orderIndexes.get(key);
            orderIndexes.remove(key);
            if(resolvedKey.isBlank()){
                orderIndexes.put(key, idx);
            }else{
                orderIndexes.put(resolvedKey,idx);
            }

        }
    }

    /**
     * A child whose name has no entry in orderIndexes makes requireNonNull throw. The catch in
     * sortChildren logs that, and the sort does not complete.
     */
    private int compareChildren(PageComponent comp1, PageComponent comp2) {
        Integer comp1Idx = orderIndexes.get(comp1.getName());
        Objects.requireNonNull(comp1Idx);
        Integer comp2Idx = orderIndexes.get(comp2.getName());
        Objects.requireNonNull(comp2Idx);
        return comp1Idx.compareTo(comp2Idx);
    }

    @Override
    public void fireViewIfVisible() {
        super.fireViewIfVisible();
        // Nested containers override this same method, so the visibility check walks the whole
        // subtree depth-first.
        for (PageComponent child : (List<PageComponent>) getChildren()) {
            child.fireViewIfVisible();
        }
    }

    public abstract View createGroupView(JsonData params);

    public abstract View createCarouselView(JsonData params);

    // In snap mode a path belongs to this element when its first segment is part of the data path.
    @Override
    public boolean matchesBinding(String path) {
        if (!snapMode) {
            return super.matchesBinding(path);
        }
        // Only the first dotted segment is tested, as a substring of the binding. Path
        // "orders.0.total" matches the binding "data.orders" because it contains "orders".
        String[] parts = path.split("\\.");
        return !TextUtils.isEmpty(getBinding()) && getBinding().contains(parts[0]);
    }

    public abstract View createDefaultView(JsonData params);

    @Override
    public String getPathValue(String fullPath) {
        String containerName = "";
        if (fullPath.contains(".")) {
            containerName = fullPath.split("\\.")[0].replace("[selected]", "");
        }
        // A dotted path whose first segment, ignoring a "[selected]" marker, is not this name
        // (case-insensitive) returns "" without asking any child. Paths with no dot go on.
        if (!TextUtils.isEmpty(containerName) && !(getName()).equalsIgnoreCase(containerName)) {
            return "";
        }
        // The base lookup is tried first; the two fallbacks below run only when it returns empty.
        String value = super.getPathValue(fullPath);
        if (TextUtils.isEmpty(value) && fullPath.contains("[selected]")) {
            if (TextUtils.isEmpty(fullPath)) return "";
            String strippedPath;
            String prefix = "";
            if (fullPath.contains(".")) {
                prefix = fullPath.split("\\.")[0];
            }
            // The name is used as a regex, so for name "list" the path "list[selected].title"
            // becomes "title". That remainder is then looked up on the child whose instance id
            // equals selectedChildIndex.
            StringBuilder sb = new StringBuilder();
            sb.append(getName());
            sb.append("\\[selected].");
            strippedPath = fullPath.replaceFirst(sb.toString(), "");
            if (prefix.contains("[selected]")) {
                PageComponent child = findChildById(selectedChildIndex);
                if (child != null) {
                    value = child.getPathValue(strippedPath);
                }
            }
        }
        if (TextUtils.isEmpty(value)){
            String strippedPath;
            // This is the last fallback. With "list." removed, "list.title" becomes "title", and
            // each child is asked in list order until one returns a non-empty value.
            strippedPath = fullPath.replaceFirst(getName()+".","");
            for(PageComponent currChild : children){
                value = currChild.getPathValue(strippedPath);
                if(!TextUtils.isEmpty(value)){
                    break;
                }
            }
        }
        return value;
    }

    public void addChild(PageComponent child) {
        children.add(child);
    }

    public void addChildren(List<PageComponent> items) {
        for (PageComponent item : items) {
            addChild(item);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    public void clearViewCache() {
        viewElements.clear();
    }

    @Override
    public JsonData toParams() {
        JsonData jsonData = super.toParams();
        // The selection name and first visible child index are written into the serialized params
        // next to the base fields.
        jsonData.putString("selectedChild", selectedChildName);
        jsonData.putInt("firstChild", firstChildIndex);
        return jsonData;
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData params) {
        // The activity is set on this element and every child before the layout is chosen and
        // views are built.
        setActivity(activity);
        resolveScrollElement();
        View groupView = chooseLayout(null, params);
        ViewTreeObserver viewTreeObserver = groupView.getViewTreeObserver();
        // The listener is never removed. After the first run it does nothing until layoutCallback
        // is set again.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutCallback != null) {
                    layoutCallback.run();
                }
                layoutCallback = null;
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        // The returned view is the one the SwipeTouchHandler exposes, not necessarily groupView
        // itself.
        this.viewHolder = new SwipeTouchHandler(groupView, this);
        registerBackImage();
        // This runs after viewHolder is set, so the ScrollView check in dispatchUpdate can see the
        // new view.
        dispatchUpdate(params);
        return this.viewHolder.getView();
    }

    protected void resetState() {
        startIndex = 0;
        startOffset = 0;
        firstChildIndex = 0;
        selectedChildName = "";
        selectedChildIndex = 0;
        needsRefresh = true;
    }

    public PageComponent getOrCreateChild(View currentView, int index) {
        // A new child is cloned from firstElement through a JSON string round trip, so each child
        // gets its own params. firstElement must already be set, which happens only for a bound
        // container that had at least one child.
        if (!viewElements.containsKey(currentView)) {
            JsonData currParams = new JsonData(firstElement.getOriginalParams().toString());
            PageComponent currChildElement = PageComponent.create(currParams, ContainerElement.this);
            currChildElement.setActivity(getActivity());
            viewElements.put(currentView, currChildElement);
            addChild(currChildElement);
        }
        return viewElements.get(currentView);

    }

    public void releaseChildren() {
        if (getChildren() != null) {
            for (PageComponent child : (List<PageComponent>) this.getChildren()) {
                // List pages are detached from their scroll view before being disposed. The
                // disposed children stay in the list.
                if(child instanceof ListPageView){
                    ((ListPageView) child).detachScrollView();
                }
                child.dispose();
            }
        }

    }

    /**
     * This matches the component's instance id, not its position in the list.
     */
    public PageComponent findChildById(int id) {
        if (children == null) {
            return null;
        }
        for (PageComponent item : children) {
            if(item.getInstanceId() == id){
                return item;
            }
        }
        return null;
    }

    /**
     * The search is depth-first in child order and returns the first match. A child whose name is
     * in skipSet is skipped together with its whole subtree.
     */
    public PageComponent findChildByName(String name, HashSet skipSet) {
        PageComponent found = null;
        if (children == null) {
            return null;
        }
        for (PageComponent item : children) {
            if (skipSet.contains(item.getName())) {
                continue;
            }
            found = item.findByName(name, skipSet);
            if (found == null && item instanceof ContainerElement) {
                found = ((ContainerElement) item).findChildByName(name, skipSet);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    public List getChildren() {
        return children;
    }

    public ContainerElement getScrollParent(){
        return scrollParent;
    }


    public int getTargetIndex() {
        return targetIndex;
    }

    public PageComponent getFirstElement() {
        return firstElement;
    }

    /**
     * The constructor calls this on the still-empty children list, together with the orderIndexes
     * map that sortChildren and compareChildren later read.
     */
    public List applySortOrder(List childList) {
        JsonData parameters = getParameters();
        PageLoader.Companion.processChildren(childList, parameters.getChildren(), orderIndexes, this);
        return childList;
    }

    public boolean isScrollLinked() {
        return scrollLinked;
    }

    public boolean isSnapMode() {
        return snapMode;
    }

    @Override
    public void setActivity(CcmdActivity activity) {
        super.setActivity(activity);
        for (PageComponent child : children) {
            child.setActivity(activity);
        }
    }

    public void moveToDetached(PageComponent child) {
        if (children.contains(child)) {
            children.remove(child);
            detachedChildren.add(child);
        }
    }

    @Override
    public void render() {
    }

    @Override
    public void setCurrentIndex(int index) {
        super.setCurrentIndex(index);
        for (PageComponent child : (List<PageComponent>) getChildren()) {
            child.setCurrentIndex(index);
        }
    }

    public boolean removeChildById(int childId) {
        PageComponent remove = findChildById(childId);
        if (remove == null) {
            return false;
        }
        selectChild(remove);
        return true;
    }

    /**
     * The stored index is the child's instance id, so onSelectionChanged receives an instance id
     * here, while setTargetIndex passes its raw index.
     */
    public boolean selectChild(PageComponent next) {
            selectedChildName = next.getName();
            selectedChildIndex = next.getInstanceId();
            next.select();
            refreshChildren();
        onSelectionChanged(selectedChildIndex);
        return true;
    }
    public boolean setTargetIndex(int idx){
        targetIndex = idx;
        onSelectionChanged(targetIndex);
        return true;
    }

    /**
     * Once linked, chooseLayout builds a carousel for this container even when snap mode is off.
     */
    public void linkScrollParent(ContainerElement parent) {
        scrollLinked = true;
        scrollParent = parent;
    }

    public void attachViewToChildren(View groupView) {
        // A bound container does not take the view itself but still passes it down, and nested
        // containers recurse.
        if (!hasBinding()) {
            super.setViewHolder2(groupView);
        }
        for (PageComponent child : children) {
            if (child.isContainer()) {
                ((ContainerElement) child).attachViewToChildren(groupView);
            } else {
                child.setViewHolder2(groupView);
            }
        }
    }


    public void sortChildren() {
        if(!children.isEmpty()){
            // The check looks at the printed key set, so one templated key is enough to trigger
            // remapping. Changing a ConcurrentHashMap while iterating its key set is allowed; a
            // newly added resolved key, if visited, has no "|~" and is left as is.
            if ( orderIndexes.keySet().toString().contains("|~")) {

                orderIndexes.keySet().forEach(key -> remapSortKey(key));
            }
            try {
                    children.sort(this::compareChildren);
            } catch (Exception e) {
                DebugLog.logDebug(LOG_TAG, e.toString());
            }
        }
    }
    @Override
    public void onScroll(ScrollView scrollView){
            // Unmarked containers ignore scrolling entirely, and so do their children.
            if (!isMarked()) {
                return;
            }
        super.onScroll(scrollView);
        for (PageComponent child : children) {
            child.onScroll(scrollView);
        }
    }


    public void updateScrollView(ScrollView scrollView){
        if(!isMarked()){
            return;
        }
        // Only the children get the visibility event here; the container's own event comes from
        // ScrollLayoutListener.
        for (PageComponent child : children) {
            child.fireVisibleEvent(scrollView);
        }

    }
    @Override
    public void clearViewHolder(){
        super.clearViewHolder();
        for (PageComponent child : children) {
            child.clearViewHolder();
        }
    }

    public void onSelectionChanged(int index) {
    }

    @Override
    public void setPathPrefix(String pathPrefix) {
        super.setPathPrefix(pathPrefix);
        // The same payload, flagged as a first page load, is sent to this element and then to each
        // child after its prefix is updated.
        JsonData payload = new JsonData();
        payload.putBoolean("isFirstTimePageLoad", true);
        dispatchUpdate(payload);
        for (Object obj : children) {
            PageComponent child = (PageComponent) obj;
            child.setPathPrefix(pathPrefix);
            child.dispatchUpdate(payload);
        }

    }

    @Override
    public boolean updateParams(String[] path, String[] netData) {
        // Each child re-reads its style and text style from its own parameters, but only the base
        // result is returned.
        boolean result = super.updateParams(path, netData);
        for (Object obj : children) {
            PageComponent child = (PageComponent) obj;
            child.readStyle(child.parameters);
            child.readTextStyle(child.parameters);
            child.refreshView();
        }
        return result;
    }

    @Override
    public void dispatchUpdate(JsonData params) {
       super.dispatchUpdate(params);
        // Each call on an unbound container whose view is a ScrollView adds a new listener. Each
        // listener removes itself after its first layout.
        if(!hasBinding() && getViewHolder() !=null && getViewHolder().getView() !=null && getViewHolder().getView() instanceof ScrollView){
            getViewHolder().getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ScrollLayoutListener(this));
        }
    }

    @Override
    public void reloadWith(JsonData params){
       super.reloadWith(params);
       for(PageComponent item : children){
           item.reloadWith(params);
       }
    }



    public interface LayoutCallback {
        void run();
    }

}
