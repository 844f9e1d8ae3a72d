/*
 * Thin wrapper over an access-ordered LinkedHashMap: get and put both move the touched key to the
 * end, so getEntries iterates from least to most recently used. Nothing is evicted automatically;
 * entries leave only through remove. Null keys and values are rejected.
 */
package app.util2;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Set;

public final class LruCache2 {
    private final LinkedHashMap map;

    public LruCache2(int initialCapacity, float loadFactor) {
        // Access order, so iteration runs from least to most recently used.
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    public final Object get(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.get(key);
    }

    /**
     * Returns the map's live entry set rather than a copy, so changes made through it affect the
     * cache.
     */
    public final Set getEntries() {
        Set entries = this.map.entrySet();
        Intrinsics.checkNotNullExpressionValue(entries, "map.entries");
        return entries;
    }

    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    public final Object put(Object key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return this.map.put(key, value);
    }

    public final Object remove(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.remove(key);
    }
}
