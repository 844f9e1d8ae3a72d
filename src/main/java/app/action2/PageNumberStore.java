/*
 * Tracks, per data request, which result page to ask for next when loading data in pages.
 * setPageParams writes PageNumber and PageSize into a request before it is loaded, and
 * updatePageNumber records the outcome from the response. Together they move the stored index
 * forward one page at a time, or mark the request as finished. Entries live in one static map
 * keyed by the action name plus a data manager key, shared by every instance. init and clear empty
 * that map; removeEntry resets one request so it starts again at page 1.
 */
package app.action2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public final class PageNumberStore {
    private static Context context;
    public static final Companion Companion;

    public static PageNumberStore getInstance() {
        return Companion.getInstance();
    }

    /**
     * Maps an upper-cased request key to the last page loaded for it, or to -1 when the response
     * said no more records exist.
     */
    private static final HashMap pageIndexes;

    static {
        Companion = new Companion(null);
        pageIndexes = new HashMap();
    }

    /**
     * The key joins the request's actionName and the loader's data manager key with "-", so
     * requests with the same action but different data keys are tracked apart.
     */
    private final String buildCacheKey(final JsonData data) {
        var cacheKey = String.valueOf(data.getStringOrEmpty("actionName")) + "-" + DataLoader2.Companion.getInstance().getDataManagerKey(data);
        return cacheKey;
    }

    public final void clear() {
        pageIndexes.clear();
    }

    public final void removeEntry(final JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        var cacheKey = this.buildCacheKey(loadData);
        var locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        // Keys are upper-cased with Locale.ROOT here and in every other lookup, so entries are
        // matched without regard to case and the result does not depend on the device locale.
        var upperKey = cacheKey.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        pageIndexes.remove(upperKey);
    }

    public final JsonData setPageParams(final JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        var cacheKey = this.buildCacheKey(loadData);
        // With no stored entry the index stays 0, so the first request for a key asks for page 1.
        var pageIndex = 0;
        var locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        var upperKey = cacheKey.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        // Worked example: stored 2 gives PageNumber 3, stored -1 passes -1 through unchanged, and
        // no entry gives 1.
        if (pageIndexes.containsKey(upperKey)) {
            locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            var storedKey = cacheKey.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(storedKey, "this as java.lang.String).toUpperCase(locale)");
            pageIndex = ((Number) pageIndexes.get(storedKey)).intValue();
        }
        // -1 marks that no further pages are available
        loadData.putInt("PageNumber", pageIndex == -1 ? pageIndex : pageIndex + 1);
        // The page size is fixed at 20 for every request.
        loadData.putInt("PageSize", 20);
        return loadData;
    }

    /**
     * Keeps the context in a static field and empties all stored page indexes, so paging restarts
     * from page 1 for every key.
     */
    public final void init(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PageNumberStore.context = context;
        this.clear();
    }

    public final void updatePageNumber(final JsonData loadData, final JsonData currentData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(currentData, "currentData");
        var cacheKey = this.buildCacheKey(loadData);
        var locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        var upperKey = cacheKey.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        // -1 marks that no further pages are available
        pageIndexes.put(upperKey, -1);
        // The key is first set to -1, and is overwritten only when moreRecordsAvailable is present
        // and true. A missing or false flag therefore leaves the request marked as finished.
        if (currentData.hasKey("moreRecordsAvailable") && currentData.getBoolean("moreRecordsAvailable")) {
            locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            var pageKey = cacheKey.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(pageKey, "this as java.lang.String).toUpperCase(locale)");
            // Stores the page just loaded, read from the request that setPageParams filled in, or
            // 1 if it is absent. For example, after page 1 returns with more records, the next
            // setPageParams asks for page 2.
            pageIndexes.put(pageKey, loadData.getInt("PageNumber", 1));
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final PageNumberStore getInstance() {
            return SingletonHolder.INSTANCE.getInstance();
        }
    }

    /**
     * Creates the single PageNumberStore lazily on first access to this class; the page map itself
     * is static and is shared even by instances made through the constructor.
     */
    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final PageNumberStore instance = new PageNumberStore();

        private SingletonHolder() {
        }

        public final PageNumberStore getInstance() {
            return instance;
        }
    }
}
