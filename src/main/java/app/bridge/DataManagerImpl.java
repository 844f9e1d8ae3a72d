/*
 * Adapts the map-based data interface onto the DataStore singleton: each incoming Map is wrapped
 * into JsonData through MapConverter before it reaches the store, and each JsonData read back is
 * unwrapped into a Map. Map reads fall back to empty maps instead of null, either through
 * MapConverter or explicit checks. The map kept under the key "SystemData" is a catch-all for
 * system values that are not maps, strings or booleans; getSystemData and updateSystemData both go
 * through it. String and list getters throw if the store yields null.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import app.action2.DataStore;
import app.action2.JsonData;

import com.melvero.common.data.IDataManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.TypeIntrinsics;

public final class DataManagerImpl implements IDataManager {
    @Override // com.melvero.common.data.IDataManager
    public void put(String key, Map value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Writes through putWithStoredMode; a null value still writes the key, because
        // MapConverter turns it into an empty JsonData.
        DataStore.getInstance().putWithStoredMode(key, MapConverter.toDataObject(value));
    }

    @Override // com.melvero.common.data.IDataManager
    public Map get(String key) {
        Map map;
        Intrinsics.checkNotNullParameter(key, "key");
        JsonData data = DataStore.getInstance().getData(key);
        // A missing entry gives a fresh HashMap, and toMap already substitutes an empty
        // LinkedHashMap when the JsonData holds no JSON, so callers always receive a non-null map.
        return (data == null || (map = MapConverter.toMap(data)) == null) ? new HashMap() : map;
    }

    @Override // com.melvero.common.data.IDataManager
    public void removeSystemData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataStore.getInstance().removeSystemValue(key);
    }

    @Override // com.melvero.common.data.IDataManager
    public Map getSystemData() {
        Map map = get("SystemData");
        // asMutableMap casts the stored map so the caller can add entries to it.
        Map systemData = map != null ? TypeIntrinsics.asMutableMap(map) : null;
        return systemData != null ? systemData : new HashMap();
    }

    @Override // com.melvero.common.data.IDataManager
    public void updateSystemData(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // Dispatch by runtime type: maps, strings and booleans each have a dedicated DataStore
        // setter; any other value, for example an Integer 5 under key "count", is added to the map
        // read from "SystemData" and that whole map is stored back under "SystemData" via put.
        if (value instanceof Map) {
            DataStore.getInstance().setSystemObject(key, MapConverter.toDataObject((Map) (value instanceof Map ? value : null)));
        } else if (value instanceof String) {
            DataStore.getInstance().setSystemValue(key, (String) value);
        } else if (value instanceof Boolean) {
            DataStore.getInstance().setSystemFlag(key, ((Boolean) value).booleanValue());
        } else {
            // The full SystemData map is rewritten, so its existing entries are stored again along
            // with the new one.
            Map systemData = TypeIntrinsics.asMutableMap(get("SystemData"));
            systemData.put(key, value);
            put("SystemData", systemData);
        }
    }

    @Override // com.melvero.common.data.IDataManager
    public void removeAndUpdateViews(String key, String cacheType) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        // Forwards key and cacheType to DataStore.registerKey and does nothing else.
        DataStore.getInstance().registerKey(key, cacheType);
    }

    @Override // com.melvero.common.data.IDataManager
    public String getGenericPathValue(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String string = DataStore.getInstance().getString(path);
        // checkNotNullExpressionValue throws NullPointerException when the store returns null, so
        // this getter never returns null.
        Intrinsics.checkNotNullExpressionValue(string, "getGenericPathValue(...)");
        return string;
    }

    @Override // com.melvero.common.data.IDataManager
    public String getSessionDataValue(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String sessionValue = DataStore.getInstance().getSessionValue(path);
        // As with getGenericPathValue, a null session value throws instead of being returned.
        Intrinsics.checkNotNullExpressionValue(sessionValue, "getSessionDataValue(...)");
        return sessionValue;
    }

    @Override // com.melvero.common.data.IDataManager
    public Map getSecureData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // toMap turns a missing secure entry into an empty map, not null.
        return MapConverter.toMap(DataStore.getInstance().loadSecureData(key));
    }

    @Override // com.melvero.common.data.IDataManager
    public Map getPersistentData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Same fallback as getSecureData: an absent preference gives an empty map.
        return MapConverter.toMap(DataStore.getInstance().loadFromPrefs(key));
    }

    @Override // com.melvero.common.data.IDataManager
    public void removePersistentData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataStore.getInstance().removePrefsKey(key);
    }

    @Override // com.melvero.common.data.IDataManager
    public Map getProjectData(Map key) {
        // The Map argument is itself the query; it is wrapped into JsonData for the lookup, and a
        // null map becomes an empty JsonData because it is never null-checked.
        return MapConverter.toMap(DataStore.getInstance().getProjectData(MapConverter.toDataObject(key)));
    }

    @Override // com.melvero.common.data.IDataManager
    public Map getCache() {
        // LinkedHashMap keeps the cache's iteration order in the copy.
        Map cache = new LinkedHashMap();
        Map<String, JsonData> dataCache = DataStore.getInstance().getCache();
        Intrinsics.checkNotNullExpressionValue(dataCache, "getDataCache(...)");
        for (Map.Entry<String, JsonData> entry : dataCache.entrySet()) {
            String key = entry.getKey();
            JsonData value = entry.getValue();
            // Throws if the cache holds a null key.
            Intrinsics.checkNotNull(key);
            // Each value is converted separately, so a null JsonData becomes an empty map; adding
            // or removing entries in the returned map does not change the store's cache.
            cache.put(key, MapConverter.toMap(value));
        }
        return cache;
    }

    @Override // com.melvero.common.data.IDataManager
    public void put(String key, Map value, String cacheType) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        // Unlike the two-argument put, this passes the caller's cacheType to DataStore.put instead
        // of using putWithStoredMode.
        DataStore.getInstance().put(key, MapConverter.toDataObject(value), cacheType);
    }

    @Override // com.melvero.common.data.IDataManager
    public void putWithoutUiChange(String key, Map value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Stores through putCacheOnly rather than putWithStoredMode.
        DataStore.getInstance().putCacheOnly(key, MapConverter.toDataObject(value));
    }

    @Override // com.melvero.common.data.IDataManager
    public void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataStore.getInstance().remove(key);
    }

    @Override // com.melvero.common.data.IDataManager
    public List getPathDataList(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        List list = DataStore.getInstance().getList(path);
        Intrinsics.checkNotNullExpressionValue(list, "getPathDataList(...)");
        return list;
    }
}
