/*
 * Holds one JsonData in a single shared instance: store replaces it, get reads it, and clear drops
 * it.
 */
package cache;

import app.action2.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;

/**
 * Keeps the last data a member call stored (the member's card list after GETRETAILERCARDS) until
 * the next login or cache clear; an action reads it back as its request data.
 */
public final class CacheStore {
    public static final CacheStore INSTANCE = new CacheStore();

    private JsonData stored;

    private CacheStore() {
    }

    public static synchronized void store(JsonData data) {
        INSTANCE.stored = data;
    }

    /** The stored data, or an empty object when nothing is stored. */
    public static synchronized JsonData get(ActionDispatcher action) {
        // A new empty object on each call while nothing is stored, so callers never get null.
        return INSTANCE.stored != null ? INSTANCE.stored : new JsonData();
    }

    public synchronized void clear() {
        // After clearing, get returns an empty object until the next store.
        stored = null;
    }
}
