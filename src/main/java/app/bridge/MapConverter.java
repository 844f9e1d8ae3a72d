/*
 * Converts between JsonData and Map without ever returning null: a null JsonData, or one with no
 * JSON, becomes an empty LinkedHashMap, and a null map becomes an empty JsonData.
 */
package app.bridge;

import com.melvero.common.extensions.ExtensionsKt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import app.action2.JsonData;

public abstract class MapConverter {
    public static final Map toMap(JsonData data) {
        JSONObject jsonObject;
        Map asMap = (data == null || (jsonObject = data.getJson()) == null) ? null : ExtensionsKt.asMap(jsonObject);
        return asMap != null ? asMap : new LinkedHashMap();
    }

    public static final JsonData toDataObject(Map<?, ?> dataMap) {
        return dataMap != null ? new JsonData(new JSONObject(dataMap)) : new JsonData();
    }
}
