/*
 * Keeps one process-wide map from page name to built PageComponent, filled from project JSON.
 * buildPages orders the project's children and sorts them into four groups by name prefix. It
 * loads configuration, then hands each group to PageLoader. After that it drains the rebuild and
 * dereference queues that queueRebuild and queueDereference fill, reloads configuration, opens the
 * pagesReady latch and dispatches every page again. getPage and resolveContent read the map, and
 * getPage starts a build when the map is empty; init must supply the application before a build
 * can trace or broadcast.
 */
package app.action2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PageComponent;
import com.melvero.common.event.EventManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ContentCache {
    private static final String TAG = "j";
    private Context context;
    private CcmdApplication application;
    /**
     * Maps a page name to its PageComponent. It is handed to PageLoader.processPages during a
     * build, added to by loadPage, and read by hasPage, getPage and resolveContent.
     */
    public ConcurrentHashMap pages = new ConcurrentHashMap<>();
    /**
     * Counted down at the end of a completed build. With a count of one it stays open after the
     * first such build, and later builds do not close it again.
     */
    public CountDownLatch pagesReady = new CountDownLatch(1);

    /**
     * Keyed by the previous element's unique id, a dash and the element's name, so queuing the
     * same pair again replaces the earlier entry.
     */
    public ConcurrentHashMap pendingRebuilds = new ConcurrentHashMap<>();
    public ConcurrentHashMap pendingDereferences = new ConcurrentHashMap<>();
    /**
     * Set for the length of buildPages. getPage checks it so that a lookup on the building thread,
     * which the reentrant monitor lets through, does not start a nested build.
     */
    private boolean rebuilding = false;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization guarantees it is created once.
     */
    private static abstract class InstanceHolder {
        public static final ContentCache instance = new ContentCache();
    }

    public static ContentCache getInstance() {
        return ContentCache.InstanceHolder.instance;
    }

    /**
     * Returns the list of pages to build. Without projectData, the root's own children are used,
     * and without componentData, projectData's children are used as they are. Otherwise it fills
     * rootChildren with whichever of the five App entries exist, in fixed order, then
     * CommonComponents holding every componentData value, then the remaining children. Example:
     * children AppTheme and Home with componentData {a, b} yields AppTheme, CommonComponents with
     * children a and b, then Home.
     */
    private List getOrderedPages(List rootChildren, JsonData data) {
        JsonData projectData = data.getObject("projectData");
        JsonData componentData = data.getObject("componentData");

        if (null == projectData) {
            return data.getList("children");
        }
        if (null == componentData || componentData.isEmpty()) {
            return projectData.getList("children");
        }

        final Map<String, JsonData> children = projectData.getListAsMap("children", "name");
        // Without a CommonComponents child, a new empty vertical container with that name is used,
        // so the component data still gets a parent.
        final JsonData commonComponents = children.containsKey("CommonComponents") ? children.get("CommonComponents") : new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");

        List<String> keys = new ArrayList<>();
        keys.add("AppCertificates");
        keys.add("AppLaunchActions");
        keys.add("AppTheme");
        keys.add("AppImageCDN");
        keys.add("AppFormats");

        List<JsonData> newChildren = new ArrayList<>();
        Iterator<String> iterator = componentData.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            newChildren.add(componentData.getObject(key));
        }
        assert commonComponents != null;
        // The existing children are dropped so the container holds only the componentData values.
        commonComponents.remove("children");
        commonComponents.putList("children", newChildren);

        for (String key : keys) {
            // Each key that is found is removed from the map, so the later loop over the remaining
            // children does not add it a second time.
            if (children.containsKey(key)) {
                rootChildren.add(children.get(key));
                children.remove(key);
            }
        }

        rootChildren.add(commonComponents);
        Set<Map.Entry<String, JsonData>> entrySet = children.entrySet();
        for (Map.Entry<String, JsonData> entry : entrySet) {
            rootChildren.add(entry.getValue());
        }

        return rootChildren;
    }

    /**
     * Sorts a page into a group by name prefix. The AppConfiguration test must come before the App
     * test, because those names also start with App.
     */
    private static void categorize(
            Set configPages,
            Set appPages,
            Set commonComponents,
            Set pageComponents,
            JsonData page) {
        String name = page.getStringOrEmpty("name");
        if (name.startsWith("AppConfiguration")) {
            configPages.add(page);
        } else if (name.startsWith("App")) {
            appPages.add(page);
        } else if (name.startsWith("CommonComponents")) {
            commonComponents.add(page);
        } else {
            pageComponents.add(page);
        }
    }

    /**
     * Passes the page name, root JSON, created flag and project data to PageLoader's deep-link
     * handling. dispatchPageSave makes the same call, in the pass that runs after rebuilds.
     */
    private static void dispatchPageBuild(
            JsonData page,
            Boolean sendCreatedEvent,
            JsonData projectData,
            String pageName,
            PageComponent pageComponent) {
        PageLoader.Companion.handleDeepLink(pageName, page, sendCreatedEvent, projectData);
    }

    private static void dispatchPageSave(
            JsonData page,
            Boolean sendCreatedEvent,
            JsonData projectData,
            String pageName,
            PageComponent pageComponent) {
        PageLoader.Companion.handleDeepLink(pageName, page, sendCreatedEvent, projectData);
    }

    /**
     * Save pending dereferenced element.
     */
    public void queueDereference(String name, PageComponent element, PageComponent parent) {
        // The key is the parent's unique id, a dash and the name; for example, parent id 7 and
        // name title give 7-title.
        StringBuilder sb = new StringBuilder();
        sb.append(parent.getUniqueId());
        sb.append("-");
        sb.append(name);
        this.pendingDereferences.put(sb.toString(), element);
    }

    /**
     * Save pending rebuild referring to this element.
     */
    public void queueRebuild(JsonData element, PageComponent prevElement, PageComponent parent) {
        StringBuilder sb = new StringBuilder();
        sb.append(prevElement.getUniqueId());
        sb.append("-");
        sb.append(element.getStringOrEmpty("name"));
        // The holder keeps the new JSON, the old element and its parent for
        // PageLoader.rebuildElements.
        pendingRebuilds.put(sb.toString(),
                new PageLoader.Companion.ElementHolder(element, prevElement, parent));
    }

    /**
     * Does nothing when there is no launch data. Otherwise it sends a local broadcast with the
     * changed flag and the launch data as a string, which needs init to have set the application.
     */
    public void broadcastFetchFinished(Boolean sendCreatedEvent, JsonData launchData) {
        if (null == launchData) {
            return;
        }

        Intent intent = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        intent.putExtra("projectDataChanged", sendCreatedEvent);
        intent.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", launchData.toString());
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public void clearPages() {
        pages.clear();
    }

    /**
     * Turn pages into UiComponents, then render them.
     */
    public synchronized void buildPages(JsonData root, Boolean sendCreatedEvent, JsonData projectData) {
        // The method is synchronized, so builds run one at a time; rebuilding stays true while it
        // runs.
        this.rebuilding = true;
        this.application.startTrace("CreatingContentElements");
        // Starting from an empty map keeps components from earlier project data out of this build.
        clearPages();

        List<JsonData> rootChildren = new ArrayList<>();
        long beforeOrdered = System.currentTimeMillis();
        List pagesList = getOrderedPages(rootChildren, root);
        long afterOrdered = System.currentTimeMillis();
        Log.d(TAG, "getOrderedPages took " + (afterOrdered - beforeOrdered));
        // An empty page list ends the build early, without counting down pagesReady.
        if (pagesList.isEmpty()) {
            this.application.stopTrace("CreatingContentElements");
            this.rebuilding = false;
            return;
        }

        final long start = System.currentTimeMillis();
        final Set configPages = new HashSet();
        final Set appPages = new HashSet();
        final Set commonComponents = new HashSet();
        final Set pageComponents = new HashSet();
        pagesList.forEach((page) -> {
            categorize(configPages, appPages, commonComponents, pageComponents, (JsonData) page);
        });
        final long afterCategorize = System.currentTimeMillis();
        Log.d(TAG, "split pages took " + (afterCategorize - start));

        // Load the configuration pages.
        ArrayList orderedConfig = new ArrayList(configPages);
        // Configuration is loaded before any page is processed, and again after the rebuilds.
        ConfigManager.loadConfigFromJson(orderedConfig);
        final long afterConfig = System.currentTimeMillis();

        // iterate over each group and create pages for each item
        PageLoader.Companion.processPages(configPages, pages, root, sendCreatedEvent, projectData);
        // Configuration pages are processed first, then App pages. The dispatch that follows
        // covers only pages present at that point, before common and ordinary components are
        // added.
        PageLoader.Companion.processPages(appPages, pages, root, sendCreatedEvent, projectData);
        pages.forEach((k, v) -> {
            dispatchPageBuild(root, sendCreatedEvent, projectData, (String) k, (PageComponent) v);
        });
        PageLoader.Companion.processPages(commonComponents, pages, root, sendCreatedEvent, projectData);
        PageLoader.Companion.processPages(pageComponents, pages, root, sendCreatedEvent, projectData);

        final long afterPlatform = System.currentTimeMillis();
        Log.d(TAG, "build pages took " + (afterPlatform - afterConfig));

        final long beforeRebuilds = System.currentTimeMillis();
        // Rebuild any pending elements.
        while (!pendingRebuilds.isEmpty()) {
            Log.d(TAG, "Need to rebuild " + pendingRebuilds.size() + " elements");
            // The enclosing loop ends only once rebuildElements leaves the map empty, and that
            // includes entries queued during a pass.
            PageLoader.Companion.rebuildElements(this.pendingRebuilds, root, sendCreatedEvent, projectData);
        }

        // Dereference any pending properties that have been removed.
        while (!pendingDereferences.isEmpty()) {
            Log.d(TAG, "Need to dereferenceProperties " + pendingDereferences.size() + " elements");
            // As with rebuilds, the loop repeats until disposeElements leaves no pending
            // dereferences.
            PageLoader.Companion.disposeElements(this.pendingDereferences);
        }

        // Now the elements are up-to-date, we should update the configuration values that live in the expressions.
        ArrayList rebuiltConfig = new ArrayList(configPages);
        // Reloaded from the same configuration pages now that the rebuilt elements are in place.
        ConfigManager.loadConfigFromJson(rebuiltConfig);

        final long afterRebuilds = System.currentTimeMillis();
        Log.d(TAG, "rebuild pages took " + (afterRebuilds - beforeRebuilds));

        // Notify anyone waiting for the rebuild to complete that it has.
        pagesReady.countDown();

        // Handle the "rebuilt" objects.
        final long beforeSaves = System.currentTimeMillis();
        // This second dispatch runs after the latch opens and covers every page in the map,
        // including components added after the first dispatch.
        pages.forEach((k, v) -> {
            dispatchPageSave(root, sendCreatedEvent, projectData, (String) k, (PageComponent) v);
        });

        final long afterSaves = System.currentTimeMillis();
        Log.d(TAG, "save dereferenced pages took " + (afterSaves - beforeSaves));

        this.application.stopTrace("CreatingContentElements");
        this.rebuilding = false;
    }

    /**
     * Accepts Content.Page or Content.Page.path, or the same forms with StaticContent, with the
     * prefix matched case-insensitively. Anything else, or an unknown page, returns an empty
     * string. Example: Content.Home.title becomes Home.title, which contains a dot, so the page's
     * path value is returned. Content.Home becomes Home, which equals the page name, so the page's
     * original params are returned as a string.
     */
    public String resolveContent(String contentSpecifier) {
        String value = "";

        if (TextUtils.isEmpty(contentSpecifier)) {
            return value;
        }

        String[] values = contentSpecifier.split("\\.");
        String md = values[0];
        String pageName = values.length > 1 ? values[1] : "";

        if (!"Content".equalsIgnoreCase(md) && !"StaticContent".equalsIgnoreCase(md)) {
            return value;
        }
        if (TextUtils.isEmpty(pageName)) {
            return value;
        }

        if (ContentCache.getInstance().hasPage(pageName)) {
            // Passing a null activity requires init to have set the application, because getPage
            // reads the activity only when application is null.
            PageComponent page = getPage(pageName, null, null);
            if (null == page) {
                return value;
            }

            String modelPath = contentSpecifier.replaceFirst(md + ".", "");
            // model include expression
            if (modelPath.contains(".")) {
                value = page.getPathValue(modelPath);
            } else if (modelPath.equalsIgnoreCase(pageName)) {
                value = page.getOriginalParams().toString();
            }
        }
        return value;
    }

    /**
     * Returns the named page, and first builds all pages when the map is empty and stored project
     * data exists. On a miss it registers an event task under the page name plus availableSuffix,
     * with errorData or empty JSON and the given activity or CcmdActivity.instance, and then
     * returns null.
     */
    public PageComponent getPage(final String pageName, final JsonData errorData, final CcmdActivity activity) {
        if (null == application) {
            application = (CcmdApplication) activity.getApplication();
        }
        // This does a lazy init and if we're not rebuilding we force a rebuild.
        synchronized (this) {
            if (this.pages.size() <= 0) {
                JsonData projectData = DataStore.getInstance().getProjectData(null);
                // The lazy build runs only when no build is in progress. It passes empty
                // projectData and no created event.
                if (null != projectData && !projectData.isEmpty() && !this.rebuilding) {
                    buildPages(projectData, false, new JsonData());
                }
            }
        }

        if (pages.containsKey(pageName)) {
            return (PageComponent) pages.get(pageName);
        } else {
            JsonData data = null != errorData ? errorData : new JsonData();
            final CcmdActivity activityCapture = null != activity ? activity : CcmdActivity.instance;
            EventManager.addEventTask(pageName + availableSuffix, new ActionEventTask(data, activityCapture));
        }

        return null;
    }

    /**
     * Clears the pages so a repeated init starts empty. The application set here is used for
     * tracing, for broadcasts and by getPage.
     */
    public void init(final Context context, final CcmdApplication application) {
        clearPages();
        this.context = context;
        this.application = application;
    }

    public boolean hasPage(String pageName) {
        return this.pages.containsKey(pageName);
    }

    public void loadPage(String pageName, JsonData data) {
        // Adds a page only when the name is absent and PageComponent.create returns a component,
        // so an existing page is never replaced.
        if (!this.pages.containsKey(pageName)) {
            PageComponent component = PageComponent.create(data, null);
            if (null != component) {
                this.pages.put(pageName, component);
            }
        }
    }

    /**
     * Appended to a page name to form the event key that getPage registers on a miss; for example,
     * Home becomes HomeAvailable.
     */
    public static String availableSuffix = "Available";
}
