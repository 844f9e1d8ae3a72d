/*
 * Keeps two in-memory least-recently-used caches, one for "page" and one for "session", behind a
 * single shared instance reached through getInstance. Each operation takes a cache type string and
 * sends the call to the matching cache. Any other type string makes puts, evictions and resizes do
 * nothing and makes reads return null. The shared instance is built once, the first time the
 * nested holder class is used.
 */
package app.action2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.util.LruCache;

public final class CacheManager {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    public static CacheManager getInstance() {
        return Companion.getInstance();
    }

    /**
     * Capacity given to both caches; with LruCache's default sizing each entry counts as one, so
     * each cache keeps at most 1024 entries before dropping the least recently used.
     */
    private final int maxSize;
    private final LruCache pageCache;
    private final LruCache sessionCache;

    public CacheManager() {
        this.maxSize = 1024;
        this.pageCache = new LruCache(this.maxSize);
        this.sessionCache = new LruCache(this.maxSize);
    }

    /**
     * Only the exact strings "page" and "session" are matched; any other value falls through both
     * branches and is ignored without error.
     */
    public final void evict(String cacheType) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.evictAll();
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.evictAll();
        }
    }

    public final void clearAll() {
        this.pageCache.evictAll();
        this.sessionCache.evictAll();
    }

    public final Object get(String cacheType, String key) {
        Object value;
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(cacheType, "page")) {
            // An empty cache yields null without a lookup, and a missing key also yields null, so
            // callers cannot tell the two apart.
            value = this.pageCache.size() > 0 ? this.pageCache.get(key) : null;
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            value = this.sessionCache.size() > 0 ? this.sessionCache.get(key) : null;
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Same effect as clearAll; both caches are emptied.
     */
    public final void clear() {
        this.clearAll();
    }

    public final void put(String cacheType, String key, Object value) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.put(key, value);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.put(key, value);
        }
    }

    /**
     * Shrinking below the current entry count drops least recently used entries until the cache
     * fits; the other cache keeps its size.
     */
    public final void resize(String cacheType, int newSize) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.resize(newSize);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.resize(newSize);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final CacheManager getInstance() {
            return SingletonHolder.INSTANCE.getInstance();
        }
    }

    /**
     * Holds the shared CacheManager so that it is created on first use of this class, and the
     * JVM's class initialisation runs that creation only once.
     */
    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE;
        private static final CacheManager instance = new CacheManager();

        private SingletonHolder() {
        }

        public final CacheManager getInstance() {
            return instance;
        }

        static {
            SingletonHolder holder = new SingletonHolder();
            INSTANCE = holder;
        }
    }
}
