/*
 * Wraps an org.json JSONObject in the field json and offers typed getters and setters, merges, and
 * access by dotted path with bracketed indexes such as "a.rows[2].name". The path readers and
 * writers (getPathString, getPathValueOrJson, getListData, putPathValue, putListAtPath) take the
 * segments in order. They step into objects, and into the array element chosen by the most
 * recently parsed index, and an index of "selected" is looked up through VariableStore counters
 * keyed by the path prefix. The static putIntoPath and putListIntoPath start from a JsonData
 * fetched from DataStore by the first segment and change it in place. Wrappers returned by
 * getObject and getList share the underlying JSONObject, so writes through them change this data.
 */
package app.action2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.ColorValue;
import app.ui2.DebugLog;
import app.ui2.GradientBuilder;
import app.ui2.PercentValue;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class JsonData {
    /**
     * Tag passed to every DebugLog call in this class.
     */
    public static final String logTag = "y1.n";

    /**
     * Backing object. It is null after the String constructor gets empty, non-object or unparsable
     * text, and wrapInPath and setData replace it as a whole. Some methods check it for null and
     * others use it directly.
     */
    JSONObject json;

    /**
     * Always starts with a non-null, empty object, unlike the String constructor.
     */
    public JsonData() {
        this.json = new JSONObject();
    }

    /**
     * TextUtils.isEmpty covers both null and "". Text that does not begin with "{", such as
     * "[1,2]", is skipped without an error, so json stays null just as after a parse failure.
     */
    public JsonData(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            if (jsonString.startsWith("{")) {
                this.json = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            DebugLog.logError(logTag, "Exception on Data(String dataString): " + e.getMessage());
            this.json = null;
        }
    }

    /**
     * Keeps the caller's object as it is, without a copy, so later changes are seen through both
     * references. A null argument gives a null-backed instance.
     */
    public JsonData(JSONObject jsonObject) {
        this.json = jsonObject;
    }

    /**
     * Builds {field: jsonArray}. getListData uses this shape to turn a bare array into wrappers
     * through getList("listData").
     */
    public JsonData(String field, JSONArray jsonArray) {
        this.json = new JSONObject();
        try {
            this.json.putOpt(field, jsonArray);
        } catch (Exception e) {
            DebugLog.logError(logTag, "Exception on Data(String name, JSONArray jsonArray): " + e.getMessage());
        }
    }

    /**
     * The first segment names a DataStore entry and the remaining segments are walked inside it.
     * Example: "form.user.name" with "Ann" gives dataKey "form", key "name" and pathSplit
     * ["user","name"]. "user" is created as an empty object if absent and entered, then "name" is
     * written. A path with no dot, or with a dot in first position, does nothing. The value is
     * written as a JsonData if it is one and is otherwise cast to String.
     */
    public static void putIntoPath(String path, Object value) {
        int firstDotIndex = path.indexOf('.');
        int lastDotIndex = path.lastIndexOf('.');
        if (firstDotIndex > 0) {
            String dataKey = path.substring(0, firstDotIndex);
            String key = path.substring(lastDotIndex + 1);
            String path2 = path.substring(firstDotIndex + 1);
            String[] pathSplit = path2.split("\\.");
            JsonData currentReference = DataStore.getInstance().getData(dataKey);
            int count = 0;
            for (String field : pathSplit) {
                if (currentReference != null) {
                    // Missing segments become empty objects before the last-segment check. On the
                    // final segment this placeholder is overwritten straight away by the real
                    // value.
                    if (!currentReference.hasKey(field)) {
                        currentReference.putObject(field, new JsonData());
                    }
                    // key is the text after the last dot, which equals the final segment, so this
                    // branch fires exactly on the last iteration.
                    if (count == pathSplit.length - 1 && field.equals(key)) {
                        if (value instanceof JsonData) {
                            currentReference.putObject(key, (JsonData) value);
                        } else {
                            currentReference.putString(key, (String) value);
                        }
                    }else if (field.endsWith("]")){
                        // "items[2]" gives truncatedField "items" and index 2, and the walk moves
                        // to the third wrapper from getList. That wrapper shares the stored
                        // element's JSONObject, so the later write lands in the DataStore data.
                        String truncatedField = field.substring(0, field.indexOf('['));
                        int index = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.indexOf(']')));
                        currentReference = (JsonData) currentReference.getList(truncatedField).get(index);
                    }else {
                        // getObject returns null when the value is not a JSONObject. The null
                        // check above then skips every remaining segment without writing.
                        currentReference = currentReference.getObject(field);
                    }
                }
                count++;
            }
        }
    }

    /**
     * Walks the path the same way as putIntoPath but writes a list of JsonData at the final
     * segment.
     */
    public static void putListIntoPath(String path, List value){
        int firstDotIndex = path.indexOf('.');
        int lastDotIndex = path.lastIndexOf('.');
        if (firstDotIndex > 0) {
            String dataKey = path.substring(0, firstDotIndex);
            String key = path.substring(lastDotIndex + 1);
            String path2 = path.substring(firstDotIndex + 1);
            String[] pathSplit = path2.split("\\.");
            JsonData currentReference = DataStore.getInstance().getData(dataKey);
            int count = 0;
            for (String field : pathSplit){
                if (currentReference != null){
                    if (!currentReference.hasKey(field)) {
                        currentReference.putObject(field, new JsonData());
                    }
                    if (count == pathSplit.length - 1 && field.equals(key)) {
                        // putList appends to any array already under the key, so removing it first
                        // makes this a replacement rather than an append.
                        currentReference.remove(key);
                        currentReference.putList(key, value);

                    }else if (field.endsWith("]")){
                        String truncatedField = field.substring(0, field.indexOf('['));
                        int index = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.indexOf(']')));
                        currentReference = (JsonData) currentReference.getList(truncatedField).get(index);
                    }else {
                        currentReference = currentReference.getObject(field);
                    }
                }
                count++;
            }
        }
    }

    // Helper method to join path segments from start to index
    private String joinPathSegments(String[] segments, int index) {
        // Example: segments ["a","b[selected]","c"] with index 1 gives "a.b[selected]". That
        // string is the counter name passed to VariableStore.getCounterValue.
        String query = "";
        for (int i = 0; i <= index; i++) {
            query = query + segments[i];
            if (i != index) {
                query = query + ".";
            }
        }
        return query;
    }

    /**
     * Writes value at a dotted path in this.json and creates missing intermediate objects. Trace
     * "a.b" on {}: "a" is missing and not last, so {"a":{}} is created and entered. "b" is missing
     * and last, so the loop leaves it. The put after the loop then gives {"a":{"b":value}}.
     */
    private void putPathValue(String jsonPath, Object value) {
        if (this.json == null) {
            return;
        }
        try {
            String[] paths = jsonPath.split("\\.");
            JSONObject jsonObject = this.json;
            String key2 = "";
            int index = 0;
            for (int i = 0; i < paths.length; i++) {
                key2 = paths[i];
                // A bracketed segment is split into its name and index text. The parsed index
                // persists into later segments and starts at 0. Index text that is neither numeric
                // nor "selected" leaves the previous index in place.
                if (key2.contains("[")) {
                    int indexOf = key2.indexOf(91);
                    String indexStr = key2.substring(indexOf + 1, key2.length() - 1);
                    key2 = key2.substring(0, indexOf);
                    // "[selected]" takes its index from the VariableStore counter named by the
                    // path up to and including this segment. An empty counter abandons the write
                    // before anything is changed.
                    if (!ContentUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase("selected")) {
                        indexStr = VariableStore.getInstance().getCounterValue(joinPathSegments(paths, i));
                        if (TextUtils.isEmpty(indexStr)) {
                            return;
                        }
                    }
                    if (ContentUtils.isNumber(indexStr)) {
                        index = Integer.parseInt(indexStr);
                    }
                }
                if (jsonObject.has(key2)) {
                    if (jsonObject.get(key2) instanceof JSONObject) {
                        jsonObject = (JSONObject) jsonObject.get(key2);
                    } else if (jsonObject.get(key2) instanceof JSONArray) {
                        JSONArray jsonArray = jsonObject.getJSONArray(key2);
                        String key = paths[paths.length - 1];
                        String nameWithoutArrayIndex = "";
                        if (key.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(key);
                            if (matcher.find()) {
                                nameWithoutArrayIndex = key.replace(matcher.group(0), "");
                            }
                        }
                        // Precedence groups this as (indexed path and name match) or (plain name
                        // equals the last segment).
                        if (jsonPath.matches(".*\\[[0-9]*\\]$") && nameWithoutArrayIndex.equals(key2) || key2.equals(key)) {
                            return;
                        } else {
                            jsonObject = jsonArray.getJSONObject(index);
                        }
                    } else if (jsonObject.get(key2) instanceof String) {
                        jsonObject.put(key2, value);
                        return;
                    }
                } else if (i + 1 < paths.length) {
                    jsonObject.put(key2, new JSONObject());
                    jsonObject = (JSONObject) jsonObject.get(key2);
                }
            }
            // key2 holds the final segment with any bracket part removed. A JSONException anywhere
            // in the walk is swallowed, and objects created so far stay in place.
            jsonObject.put(key2, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Each element must be a JsonData. Its own JSONObject goes into the array, not a copy. On an
     * exception, such as a non-JsonData element, the error is logged and the array filled so far
     * is returned.
     */
    private JSONArray listToJsonArray(List data) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            Iterator it = data.iterator();
            while (it.hasNext()) {
                jsonArray.put(((JsonData) it.next()).json);
            }
        } catch (Exception e) {
            DebugLog.logError(logTag, "JsonException in convertListDataToJsonArray : " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Serializing and reparsing gives a deep copy, so nested objects and arrays no longer share
     * anything with this instance. A parse failure falls back to an empty object.
     */
    public JsonData copy() {
        JSONObject newJson = new JSONObject();
        try {
            newJson = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JsonData(newJson);
    }

    /**
     * matches() needs the whole key to match, so "item_\\d+" accepts "item_3" but not "my_item_3".
     * An invalid pattern fails before the loop and yields an empty set. A null json also yields an
     * empty set.
     */
    public HashSet keysMatching(String regex) {
        HashSet matchingKeys = new HashSet();
        if (this.json == null) {
            return matchingKeys;
        }
        Iterator keysIter = this.json.keys();
        try {
            Pattern keyPattern = Pattern.compile(regex);
            while (keysIter.hasNext()) {
                String key = (String) keysIter.next();
                if (keyPattern.matcher(key).matches()) {
                    matchingKeys.add(key);
                }
            }
        } catch (PatternSyntaxException e) {
        }
        return matchingKeys;
    }

    public void remove(String key) {
        if (this.json == null) {
            return;
        }
        this.json.remove(key);
    }

    /**
     * Example: "a.b" turns {"x":1} into {"a":{"b":{"x":1}}}. The split list is copied into an
     * ArrayList because wrapInPath reverses the list it is given.
     */
    public void createNestedPath(String pathString) {
        if (pathString.isEmpty()) {
            return;
        }
        ArrayList keys = new ArrayList<String>(Arrays.asList(pathString.split("\\.")));
        wrapInPath(keys);
    }

    /**
     * Only keys listed in renames are kept, each under its new name, and all other keys are
     * dropped. Example: {"id":1,"nm":"x"} with {"nm":"name"} gives {"name":"x"}. Values are the
     * same instances as in this object.
     */
    public JsonData copyWithKeyMap(Map renames) {
        Iterator keysIterator = this.json.keys();
        JSONObject newJson = new JSONObject();
        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            if (renames.containsKey(key)) {
                try {
                    newJson.put((String) renames.get(key), this.json.get(key));
                } catch (Throwable th) {
                    // Lets a JSONException from put propagate even though this method declares no
                    // checked exception.
                    throw rethrowUnchecked(th);
                }
            }
        }
        return new JsonData(newJson);
    }

    /**
     * Wraps the current object in one layer per key, innermost first. This is why the caller's
     * list is reversed in place. Example: ["a","b[]"] on {"x":1} becomes ["b[]","a"], then
     * {"b":[{"x":1}]}, then {"a":{"b":[{"x":1}]}}. Empty keys are skipped. A key containing "[]"
     * puts the current object inside a one-element array under the key with "[]" removed.
     */
    public void wrapInPath(List list){
        if (list == null || list.isEmpty()){
            return;
        }
        Collections.reverse(list);
        for (Object key : list){
            if (!((String) key).isEmpty()){
                JSONObject wrapper = new JSONObject();
                try{
                    if (((String) key).contains("[]")){
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(this.json);
                        wrapper.put(((String)key).replace("[]",""), jsonArray);
                    }else {
                        wrapper.put((String) key, this.json);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                this.json = wrapper;
            }
        }
    }

    public boolean merge(JsonData source) {
        // Same as mergeFrom with array appending.
        return mergeFrom(source, true);
    }

    /**
     * Keys missing here are added with the other side's value, which is shared, not copied. Nested
     * objects are merged recursively and other scalars are overwritten. Example with arrays: this
     * ["a","b"] and other ["b","c"] give ["a","b","b","c"] when appending, or ["a","b","c"] when
     * deduplicating.
     */
    public boolean mergeFrom(JsonData other, boolean appendArrays) {
        try {
            Iterator<String> keys = other.json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object otherValue = other.json.get(key);
                if (!this.json.has(key)) {
                    this.json.put(key, otherValue);
                } else {
                    if (otherValue instanceof JSONObject) {
                        JsonData nestedData = getObject(key);
                        // getObject wraps the same JSONObject, so the recursive merge edits this
                        // data in place and needs no put back. If this side holds a non-object
                        // under the key, getObject returns null and the key is left unchanged.
                        if (nestedData != null) {
                            nestedData.mergeFrom(new JsonData((JSONObject) otherValue), appendArrays);
                        }
                    } else if (otherValue instanceof JSONArray) {
                        JSONArray otherArray = (JSONArray) otherValue;
                        // A non-array value here makes optJSONArray return null. The fresh array
                        // then replaces that value.
                        JSONArray mergedArray = this.json.optJSONArray(key);
                        if (mergedArray == null) {
                            mergedArray = new JSONArray();
                        }
                        if (appendArrays) {
                            for (int i = 0; i < otherArray.length(); i++) {
                                mergedArray.put(otherArray.get(i));
                            }
                        } else {
                            // Deduplication compares toString forms against the values present
                            // before the merge only. Repeats inside other's own array are all
                            // added, so ["c","c"] adds two entries.
                            Set existingValues = new HashSet<String>();
                            for (int i = 0; i < mergedArray.length(); i++) {
                                existingValues.add(mergedArray.get(i).toString());
                            }
                            for (int i = 0; i < otherArray.length(); i++) {
                                if (!existingValues.contains(otherArray.get(i).toString())) {
                                    mergedArray.put(otherArray.get(i));
                                }
                            }
                        }
                        // Put back because mergedArray may be a new array not yet stored under the
                        // key.
                        this.json.put(key, mergedArray);
                    } else {
                        this.json.put(key, otherValue);
                    }
                }
            }
            // false means a JSONException stopped the loop. Keys handled before it stay merged.
            return true;
        } catch (JSONException e) {
            DebugLog.logError(logTag, "Error on deepMerge : " + e.getMessage());
            return false;
        }
    }

    /**
     * Differs from mergeFrom only for arrays: other's array instance replaces this side's array
     * outright. Nested objects are still merged key by key, so keys present only on this side
     * survive.
     */
    public boolean replaceFrom(JsonData other) {
        try {
            Iterator<String> keys = other.json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object otherValue = other.json.get(key);
                if (!this.json.has(key)) {
                    this.json.put(key, otherValue);
                } else {
                    if (otherValue instanceof JSONObject) {
                        JsonData nestedData = getObject(key);
                        if (nestedData != null) {
                            nestedData.replaceFrom(new JsonData((JSONObject) otherValue));
                        }
                    } else if (otherValue instanceof JSONArray) {
                        JSONArray otherArray = (JSONArray) otherValue;
                        this.json.put(key, otherArray);
                    } else {
                        this.json.put(key, otherValue);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            DebugLog.logError(logTag, "Error on deepReplace : " + e.getMessage());
            return false;
        }
    }

    /**
     * The three typed put*Path methods all forward to putPathValue and differ only in the value
     * type stored.
     */
    public void putStringPath(String key, String value) {
        putPathValue(key, value);
    }

    public void putIntPath(String key, int value) {
        putPathValue(key, value);
    }

    public void putFloatPath(String key, Double value) {
        putPathValue(key, value);
    }

    /**
     * Replaces an existing array at the path with the given JsonData list. Nothing is created: a
     * missing segment is passed over, and the walk stays in the same object. A final segment
     * naming an object or scalar writes nothing. Example: {"a":{"list":[1]}} with "a.list" enters
     * "a", finds the array "list" matching the last segment, and stores the converted list.
     */
    public void putListAtPath(String jsonPath, List values) {
        if (this.json == null) {
            return;
        }
        try {
            String[] paths = jsonPath.split("\\.");
            JSONObject jsonObject = this.json;
            int index = 0;
            for (int i = 0; i < paths.length; i++) {
                String key = paths[i];
                if (key.contains("[")) {
                    int indexOf = key.indexOf(91);
                    String indexStr = key.substring(indexOf + 1, key.length() - 1);
                    key = key.substring(0, indexOf);
                    if (!ContentUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase("selected")) {
                        indexStr = VariableStore.getInstance().getCounterValue(joinPathSegments(paths, i));
                        if (TextUtils.isEmpty(indexStr)) {
                            return;
                        }
                    }
                    if (ContentUtils.isNumber(indexStr)) {
                        index = Integer.parseInt(indexStr);
                    }
                }
                if (jsonObject.has(key)) {
                    if (jsonObject.get(key) instanceof JSONObject) {
                        JSONObject nextObject = (JSONObject) jsonObject.get(key);
                        jsonObject = nextObject;
                    } else if (jsonObject.get(key) instanceof JSONArray) {
                        JSONArray jsonArray = jsonObject.getJSONArray(key);
                        String lastKey = paths[paths.length - 1];
                        String nameWithoutArrayIndex = "";
                        if (lastKey.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastKey);
                            if (matcher.find()) {
                                nameWithoutArrayIndex = lastKey.replace(matcher.group(0), "");
                            }
                        }
                        if (jsonPath.matches(".*\\[[0-9]*\\]$") && nameWithoutArrayIndex.equals(key) || key.equals(lastKey)) {
                            jsonObject.put(key, listToJsonArray(values));
                            return;
                        } else {
                            // Moves into the element at the parsed index when the array is only an
                            // intermediate step. A non-object element raises JSONException, which
                            // is swallowed.
                            jsonObject = jsonArray.getJSONObject(index);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Without a dot the key is checked directly. Otherwise the parent path is read as JSON text by
     * getPathValueOrJson, reparsed, and its last segment checked. Example: "a.b.list" checks
     * isArray("list") on the object at "a.b". The last segment is matched literally, brackets
     * included.
     */
    public boolean isArrayAtPath(String jsonPath) {
        if (this.json == null || jsonPath == null || jsonPath.isEmpty()) {
            return false;
        }
        if (!jsonPath.contains(".")) {
            return isArray(jsonPath);
        }
        String[] paths = jsonPath.split("\\.");
        String parentPath = jsonPath.substring(0, jsonPath.lastIndexOf('.'));
        String reference = getPathValueOrJson(parentPath);
        if (reference == null || reference.isEmpty()) {
            return false;
        }
        JsonData referenceData = new JsonData(reference);
        return referenceData.isArray(paths[paths.length - 1]);
    }

    /**
     * Only a null default can make optString return null here, which gives null. A null json also
     * gives null.
     */
    public PercentValue getValueObject(String key, String defaultValue) {
        if (this.json == null) {
            return null;
        }
        String valueString = this.json.optString(key, defaultValue);
        if (valueString == null) {
            return null;
        }
        return new PercentValue(valueString);
    }

    /**
     * The argument is used as a literal key. A missing key gives "", and a null json gives null
     * through getString.
     */
    public String getStringOrEmpty(String regex) {
        return getString(regex, "");
    }

    public String getString(String key) {
        return getStringOrEmpty(key);
    }

    /**
     * optString returns non-string values, such as numbers and booleans, as their text. A null
     * json returns null, not the default.
     */
    public String getString(String key, String defaultVal) {
        if (this.json == null) {
            return null;
        }
        return this.json.optString(key, defaultVal);
    }

    /**
     * The first key, in iteration order, that equals the argument when case is ignored supplies
     * the value. When no key matches, the result is "", not defaultVal.
     */
    public String getStringIgnoreCase(String ignoreCaseKey, String defaultVal) {
        if (this.json == null) {
            return null;
        }
        Iterator keysIter = this.json.keys();
        while (keysIter.hasNext()) {
            String key = (String) keysIter.next();
            if (key.equalsIgnoreCase(ignoreCaseKey)) {
                return this.json.optString(key, defaultVal);
            }
        }
        return "";
    }

    /**
     * Returns text for the value at the path. Objects and arrays come back as JSON text and
     * strings have their double quotes backslash-escaped. index starts at -1, so a path ending at
     * an array without a bracket returns the whole array. Example: {"a":{"tags":["x","y"]}} gives
     * "[\"x\",\"y\"]" for "a.tags" and "y" for "a.tags[1]".
     */
    public String getPathValueOrJson(String path) {
        if (this.json == null) {
            return "";
        }
        try {
            String[] paths = path.split("\\.");
            JSONObject jsonObject = this.json;
            String key = "";
            int index = -1;
            for (int i = 0; i < paths.length; i++) {
                String key2 = paths[i];
                if (key2.contains("[")) {
                    int indexOf = key2.indexOf(91);
                    String indexStr = key2.substring(indexOf + 1, key2.length() - 1);
                    key2 = key2.substring(0, indexOf);
                    if (!ContentUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase("selected")) {
                        indexStr = VariableStore.getInstance().getCounterValue(joinPathSegments(paths, i));
                        if (TextUtils.isEmpty(indexStr)) {
                            return "";
                        }
                    }
                    if (ContentUtils.isNumber(indexStr)) {
                        index = Integer.parseInt(indexStr);
                    }
                }
                if (jsonObject.has(key2)) {
                    if (jsonObject.get(key2) instanceof JSONObject) {
                        jsonObject = (JSONObject) jsonObject.get(key2);
                        // An object at the final segment is returned as its JSON text.
                        if (i + 1 == paths.length) {
                            return jsonObject.toString();
                        }
                    } else {
                        if (jsonObject.get(key2) instanceof JSONArray) {
                            JSONArray jsonArray = jsonObject.getJSONArray(key2);
                            String lastKey = paths[paths.length - 1];
                            String nameWithoutArrayIndex = "";
                            if (lastKey.contains("[")) {
                                Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastKey);
                                if (matcher.find()) {
                                    nameWithoutArrayIndex = lastKey.replace(matcher.group(0), "");
                                }
                            }
                            if (path.matches(".*\\[[0-9]*\\]$") && nameWithoutArrayIndex.equals(key2) || key2.equals(lastKey)) {
                                if (index < 0) {
                                    return jsonArray.toString();
                                }
                                // The element type is judged by the first element only. For an
                                // array of numbers with an index, neither branch fires. The method
                                // then reaches the end with key set to the array's name and
                                // returns the whole array's text.
                                if (jsonArray.length() > 0 && (jsonArray.get(0) instanceof JSONObject)) {
                                    return jsonArray.getJSONObject(index).toString();
                                }
                                if (jsonArray.length() > 0 && (jsonArray.get(0) instanceof String)) {
                                    return jsonArray.getString(index);
                                }
                            } else {
                                jsonObject = jsonArray.getJSONObject(index);
                            }
                        } else if (jsonObject.get(key2) instanceof String) {
                            // A string met at any segment is returned at once, even if segments
                            // remain. a"b becomes a\"b.
                            return ((String) jsonObject.get(key2)).replaceAll("\"", "\\\\\"");
                        }
                    }
                    // key changes only for present keys. After a missing final segment, key still
                    // names the previous segment, which the current object usually lacks. get then
                    // throws, and the catch returns "".
                    key = key2;
                }
            }
            if (jsonObject.get(key) == null) {
                return "";
            }
            if (jsonObject.get(key) instanceof String) {
                return ((String) jsonObject.get(key)).replaceAll("\"", "\\\\\"");
            }
            // Whole-number doubles are printed without a fraction: 3.0 gives "3" and 2.5 gives
            // "2.5". Other values, such as integers and booleans, go through String.valueOf.
            if (jsonObject.get(key) instanceof Double) {
                Double value = (Double) jsonObject.get(key);
                return value.doubleValue() == Math.floor(value.doubleValue()) && !Double.isInfinite(value.doubleValue()) ? String.valueOf(value.intValue()) : String.valueOf(value);
            }
            return String.valueOf(jsonObject.get(key));
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Alias of getPathString.
     */
    public String getPathValue(String jsonPath) {
        return getPathString(jsonPath);
    }

    /**
     * Path reader with different rules from getPathValueOrJson. An array at the final segment
     * gives its length unless indexed, and index starts at 0. A missing segment after the first
     * gives "". Example: {"a":{"tags":["x","y"]}} gives "2" for "a.tags" and "y" for "a.tags[1]".
     */
    public String getPathString(String jsonPath) {
        String pathValue = "";
        if (this.json == null) {
            return pathValue;
        }
        try {
            String[] paths = jsonPath.split("\\.");
            JSONObject jsonObject = this.json;
            String key = "";
            int index = 0;
            for (int i = 0; i < paths.length; i++) {
                key = paths[i];
                if (key.contains("[")) {
                    int indexOf = key.indexOf(91);
                    String indexStr = key.substring(indexOf + 1, key.length() - 1);
                    key = key.substring(0, indexOf);
                    if (!ContentUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase("selected")) {
                        indexStr = VariableStore.getInstance().getCounterValue(joinPathSegments(paths, i));
                        if (TextUtils.isEmpty(indexStr)) {
                            return pathValue;
                        }
                    }
                    if (ContentUtils.isNumber(indexStr)) {
                        index = Integer.parseInt(indexStr);
                    }
                }
                if (jsonObject.has(key)) {
                    if (jsonObject.get(key) instanceof JSONObject) {
                        jsonObject = (JSONObject) jsonObject.get(key);
                    } else if (jsonObject.get(key) instanceof JSONArray) {
                        JSONArray jsonArray = jsonObject.getJSONArray(key);
                        String lastKey = paths[paths.length - 1];
                        String nameWithoutArrayIndex = "";
                        if (lastKey.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastKey);
                            if (matcher.find()) {
                                nameWithoutArrayIndex = lastKey.replace(matcher.group(0), "");
                            }
                        }
                        if (jsonPath.matches(".*\\[[0-9]*\\]$") && nameWithoutArrayIndex.equals(key) || key.equals(lastKey)) {
                            // For string arrays, the element at the index is returned only when
                            // the path ends with "]". Otherwise the count is returned.
                            if (jsonArray.length() > 0 && (jsonArray.get(0) instanceof String)) {
                                if (jsonPath.endsWith("]")) {
                                    return jsonArray.getString(index);
                                }
                                pathValue = "" + jsonArray.length();
                                return pathValue;
                            } else if (jsonPath.endsWith("]") && lastKey.contains("[") && (jsonArray.get(index) instanceof JSONObject)) {
                                return jsonArray.get(index).toString();
                            }
                            String pathValue2 = "" + jsonArray.length();
                            return pathValue2;
                        } else {
                            jsonObject = jsonArray.getJSONObject(index);
                        }
                    } else if (jsonObject.get(key) instanceof String) {
                        return ((String) jsonObject.get(key)).replaceAll("\"", "\\\\\"");
                    } else {
                        // A JSON null met mid-path ends the read with "". Numbers and booleans
                        // fall through, and the walk continues in the same object.
                        if (jsonObject.isNull(key)) {
                            return pathValue;
                        }
                    }
                } else if (i > 0) {
                    return pathValue;
                } else {
                    key = "";
                }
            }
            if (jsonObject.has(key)) {
                if (TextUtils.isEmpty(key) || jsonObject.get(key) == null) {
                    return pathValue;
                }
                if (jsonObject.get(key) instanceof String) {
                    return ((String) jsonObject.get(key)).replaceAll("\"", "\\\\\"");
                }
                if (jsonObject.get(key) instanceof Double) {
                    Double value = (Double) jsonObject.get(key);
                    return value.doubleValue() == Math.floor(value.doubleValue()) && !Double.isInfinite(value.doubleValue()) ? String.valueOf(value.intValue()) : String.valueOf(value);
                }
                return String.valueOf(jsonObject.get(key));
            } else if (!TextUtils.isEmpty(key)) {
                return jsonObject.toString();
            }
            return pathValue;
        } catch (JSONException e) {
            return pathValue;
        }
    }

    public boolean hasKey(String str) {
        if (this.json == null) {
            return false;
        }
        // A null json counts as having no keys.
        return this.json.has(str);
    }

    public boolean hasKeyIgnoreCase(String key) {
        Iterator keys = this.json.keys();
        while (keys.hasNext()) {
            if (((String) keys.next()).equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * length() covers the usual empty case. The serialized form is checked as a fallback.
     */
    public boolean isEmpty() {
        if (this.json == null || this.json.length() == 0) {
            return true;
        }
        try {
            String resultStr = this.json.toString();
            if (TextUtils.isEmpty(resultStr)) {
                return true;
            }
            if (resultStr.equalsIgnoreCase("{}")) {
                return true;
            }
            return false;
        } catch (ConcurrentModificationException e) {
            DebugLog.logDebug(logTag, "Data.isEmpty() - JSONObject.toString() : ConcurrentModificationException : " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * true for a null json, for JSON null, and for any value whose text is "null" in any case,
     * including the string "NULL". A missing key makes get throw, and the error is logged and
     * returns false.
     */
    public boolean isNull(String key) {
        if (this.json == null) {
            return true;
        }
        try {
            Object value = this.json.get(key);
            if (value == JSONObject.NULL) {
                return true;
            }
            return value.toString().equalsIgnoreCase("null");
        } catch (JSONException e) {
            DebugLog.logError(logTag, "JSONException = " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches the key literally and checks only the value's type, so an empty array counts as an
     * array.
     */
    public boolean isArray(String str) {
        try {
            if (this.json.has(str)) {
                Object jsonObject = this.json.get(str);
                if (jsonObject instanceof JSONObject) {
                    return false;
                }
                if (jsonObject instanceof JSONArray) {
                    return true;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    public boolean isArrayOfObjects(String str) {
        try {
            if (this.json.has(str)) {
                Object jsonObject = this.json.get(str);
                if (jsonObject instanceof JSONObject) {
                    return false;
                }
                if (jsonObject instanceof JSONArray) {
                    // This check needs more than one element, so [{}] gives false and [{},{}]
                    // gives true. isArrayOfStrings needs only one.
                    if (((JSONArray) jsonObject).length() > 1 && (((JSONArray) jsonObject).opt(0) instanceof JSONObject)) {
                        return true;
                    }
                    if (((JSONArray) jsonObject).length() > 1 && (((JSONArray) jsonObject).opt(0) instanceof String)) {
                        return false;
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    public boolean isArrayOfStrings(String str) {
        try {
            if (this.json.has(str)) {
                Object jsonObject = this.json.get(str);
                if (jsonObject instanceof JSONObject) {
                    return false;
                }
                if (jsonObject instanceof JSONArray) {
                    // Only the first element is inspected: ["a",1] gives true and [] gives false.
                    if (((JSONArray) jsonObject).length() >= 1 && (((JSONArray) jsonObject).opt(0) instanceof JSONObject)) {
                        return false;
                    }
                    if (((JSONArray) jsonObject).length() >= 1 && (((JSONArray) jsonObject).opt(0) instanceof String)) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    public Iterator getKeys() {
        if (this.json == null) {
            // Returns null, not an empty iterator, when json is null.
            return null;
        }
        return this.json.keys();
    }

    public Iterator<String> keys() {
        return getKeys();
    }

    public int getInt(String str, int i) {
        if (this.json == null) {
            // A null json gives -1 whatever the default. A missing key gives i.
            return -1;
        }
        return this.json.optInt(str, i);
    }

    public boolean getBoolean(String keyName) {
        if (this.json == null) {
            // A missing key gives false, and so does a null json.
            return false;
        }
        return this.json.optBoolean(keyName);
    }

    public boolean getBoolean(String keyName, boolean defaultVal) {
        if (this.json == null) {
            return false;
        }
        return this.json.optBoolean(keyName, defaultVal);
    }

    /**
     * Non-string elements come back as their text form. A missing key gives an empty list and a
     * null json gives null.
     */
    public ArrayList<String> getStringList(String key) {
        JSONArray jsonArray = null;
        if (this.json == null) {
            return null;
        }
        jsonArray = this.json.optJSONArray(key);
        ArrayList arrayList = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.optString(i));
            }
        }
        return arrayList;
    }

    public List getChildren() {
        // Reads the array under "children" as a list of wrappers.
        return getList("children");
    }

    public ColorValue getOptionalValue(String key, String optKey) {
        if (this.json == null) {
            return null;
        }
        // A missing key passes "NOTSET" to ColorValue along with optKey.
        return new ColorValue(this.json.optString(key, "NOTSET"), optKey);
    }

    public JsonData getObject(String name) {
        try {
            // Returns a wrapper around the same nested object, so writes through it change this
            // data. The result is null when the key is absent or the value is not an object.
            if (this.json.has(name) && (this.json.get(name) instanceof JSONObject)) {
                return new JsonData(this.json.optJSONObject(name));
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag, "JSONException on getData : " + e.getMessage());
        }
        return null;
    }

    public DataList getDataList(String key){
        // getList returns null for a null json, and that null goes into the DataList.
        List dataList = this.getList(key);
        return new DataList(dataList);
    }

    /**
     * Each element is wrapped without copying. A non-object element yields a wrapper whose json is
     * null. A missing or non-array key gives an empty list, and a null json gives null.
     */
    public List getList(String field) {
        JSONArray jsonArray = null;
        if (this.json == null) {
            return null;
        }
        jsonArray = this.json.optJSONArray(field);
        ArrayList dataList = new ArrayList();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                dataList.add(new JsonData(jsonArray.optJSONObject(i)));
            }
        }
        return dataList;
    }

    /**
     * Returns the array at the path as wrappers, or an empty list for any other outcome: a missing
     * key, a final object, an empty "selected" counter or an exception. A bracket on the final
     * segment is ignored, so "a.rows[1]" still returns every row of a.rows.
     */
    public List getListData(String jsonPath) {
        JsonData data;
        List dataList = new ArrayList();
        if (this.json == null) {
            return dataList;
        }
        try {
            String[] paths = jsonPath.split("\\.");
            JSONObject jsonObject = this.json;
            int index = 0;
            for (int i = 0; i < paths.length; i++) {
                String key2 = paths[i];
                if (key2.contains("[")) {
                    int indexOf = key2.indexOf(91);
                    String indexStr = key2.substring(indexOf + 1, key2.length() - 1);
                    key2 = key2.substring(0, indexOf);
                    if (!ContentUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase("selected")) {
                        indexStr = VariableStore.getInstance().getCounterValue(joinPathSegments(paths, i));
                        if (TextUtils.isEmpty(indexStr)) {
                            return dataList;
                        }
                    }
                    if (ContentUtils.isNumber(indexStr)) {
                        index = Integer.parseInt(indexStr);
                    }
                }
                if (!jsonObject.has(key2)) {
                    return dataList;
                }
                if (jsonObject.get(key2) instanceof JSONObject) {
                    jsonObject = (JSONObject) jsonObject.get(key2);
                } else {
                    if (jsonObject.get(key2) instanceof JSONArray) {
                        JSONArray jsonArray = jsonObject.getJSONArray(key2);
                        String key = paths[paths.length - 1];
                        String nameWithoutArrayIndex = "";
                        if (key.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(key);
                            if (matcher.find()) {
                                nameWithoutArrayIndex = key.replace(matcher.group(0), "");
                            }
                        }
                        if (jsonPath.matches(".*\\[[0-9]*\\]$") && nameWithoutArrayIndex.equals(key2) || key2.equals(key)) {
                            data = new JsonData("listData", jsonArray);
                            return data.getList("listData");
                        }
                        // A non-object element at the index throws JSONException, which gives the
                        // empty list.
                        jsonObject = jsonArray.getJSONObject(index);
                    }
                }
            }
            return dataList;
        } catch (JSONException e) {
            return dataList;
        }
    }

    /**
     * Each element is keyed by its fieldKey text, and a repeated key keeps the last element.
     * Values are reparsed copies, not shared. An element that is not an object or lacks fieldKey
     * stops the loop, and the map built so far is returned.
     */
    public HashMap getListAsMap(String listFieldName, String fieldKey) {
        HashMap keyValMap = new HashMap<String, JsonData>();
        if (json == null) {
            return keyValMap;
        }
        if (!json.has(listFieldName)) {
            return keyValMap;
        }
        try {
            JSONArray jsonArray = json.getJSONArray(listFieldName);
            for (int n=0 ; n<jsonArray.length(); n++) {
                JSONObject jsonObject = jsonArray.getJSONObject(n);
                keyValMap.put(jsonObject.getString(fieldKey), new JsonData(jsonObject.toString()));
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag,"getDataListAsString JSON Exception : " + e.getMessage());
        }
        return keyValMap;
    }

    /**
     * Appends to the existing array rather than replacing it. A missing or non-array value is
     * replaced by a new array first. The appended elements share each JsonData's JSONObject.
     */
    public void putDataList(String field, DataList dataList) {
        JSONArray jsonArray = null;
        try {
            if (this.json != null) {
                jsonArray = this.json.optJSONArray(field);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    this.json.put(field, jsonArray);
                }
                Iterator it = dataList.getDataList().iterator();
                while (it.hasNext()) {
                    jsonArray.put(((JsonData) it.next()).json);
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(logTag,"putDataList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Same append behaviour as putDataList, but for a plain List of JsonData. putListIntoPath
     * removes the key first to get replacement.
     */
    public void putList(String key, List list){
        JSONArray jsonArray = null;
        try{
            if (this.json != null){
                jsonArray = this.json.optJSONArray(key);
                if (jsonArray == null){
                    jsonArray = new JSONArray();
                    this.json.put(key, jsonArray);
                }
                Iterator iterator = list.iterator();
                while (iterator.hasNext()){
                    jsonArray.put(((JsonData)iterator.next()).json);
                }
            }
        } catch (JSONException e){
            DebugLog.logError(logTag, "putDataList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Only text starting with "[" is parsed and stored. Other text changes nothing, and invalid
     * array text is logged.
     */
    public void putArrayFromString(String key, String jsonArrayString){
        try {
            if (jsonArrayString.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                this.json.put(key, jsonArray);
            }
        } catch (JSONException e){
            DebugLog.logError(logTag, "putDataList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Appends data's own JSONObject. A missing or non-array value under fieldName becomes a new
     * one-element array.
     */
    public void addToList(String fieldName, JsonData data){
        JSONArray jsonArray = null;
        try {
            if (this.json != null) {
                jsonArray = this.json.optJSONArray(fieldName);
                if (jsonArray != null) {
                    jsonArray.put(data.json);
                }else {
                    jsonArray = new JSONArray();
                    jsonArray.put(data.json);
                    this.json.put(fieldName, jsonArray);
                }
            }
        } catch (JSONException e){
            DebugLog.logError(logTag, "putDataToList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * "" when json is null or the key is missing. A non-array value makes getJSONArray throw,
     * which is logged and also gives "".
     */
    public String getListAsString(String key){
        String result = "";
        if (this.json == null){
            return result;
        }
        if (!this.json.has(key)){
            return result;
        }
        try {
            result = this.json.getJSONArray(key).toString();
        } catch (JSONException e){
            DebugLog.logError(logTag,"getDataListAsString JSON Exception : " + e.getMessage());
        }
        return result;
    }


    /**
     * -1.0 is returned both for a null json and for a missing or non-numeric value, so a stored -1
     * cannot be told apart from these.
     */
    public Double getDouble(String str) {
        if (this.json == null) {
            return Double.valueOf(-1.0d);
        }
        return Double.valueOf(this.json.optDouble(str, -1.0d));
    }

    /**
     * Parses the text form of the value, so a stored 2 gives 2.0f. A missing key, or a null json
     * through getString's null, gives 0. Text that is not a number makes Float.parseFloat throw
     * NumberFormatException.
     */
    public float getFloat(String key){
        String string = getString(key, "");
        float f = 0f;
        if (!TextUtils.isEmpty(string)) {
            f = Float.parseFloat(string);
        }
        return f;
    }

    /**
     * Note the two defaults: -1 for a null json but optLong's 0 for a missing key.
     */
    public long getLong(String str) {
        if (this.json == null) {
            return -1;
        }
        return this.json.optLong(str);
    }

    public GradientBuilder getColor(String str) {
        // The checks apply to the key name, not the stored value. A missing key passes "NOTSET" to
        // GradientBuilder.
        if (this.json == null || TextUtils.isEmpty(str) || str.equalsIgnoreCase("Transparent")) {
            return null;
        }
        return new GradientBuilder(this.json.optString(str, "NOTSET"));
    }

    @Override
    public String toString() {
        // Returns null, not "null", for a null-backed instance.
        return this.json == null ? null : this.json.toString();
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject getJson() {
        return this.json;
    }

    // Returns the only key name, or "" when there are none or several
    public String getSingleKeyName() {
        JSONArray names = this.json.names();
        if (names == null) {
            return "";
        }
        if (names.length() != 0 && names.length() <= 1) {
            return names.optString(0);
        }
        return "";
    }

    /**
     * Replaces this object's contents with the argument's.
     */
    public void setData(JsonData data) {
        // After this, both instances share one JSONObject, so later writes through either are seen
        // by both.
        this.json = data.json;
    }

    /**
     * Shallow copy of parentData's entries: keys already here are overwritten and values are
     * shared. false means a JSONException stopped the loop part-way.
     */
    public boolean putAll(JsonData parentData) {
        try {
            Iterator keys = parentData.json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                this.json.put(key, parentData.json.get(key));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void putInt(String str, int i) {
        try {
            // The put* setters do not check json for null. Any JSONException is swallowed and
            // leaves the key as it was.
            this.json.put(str, i);
        } catch (JSONException e) {
        }
    }

    public void putLong(String str, long j) {
        try {
            this.json.put(str, j);
        } catch (JSONException e) {
        }
    }

    public void putDouble(String str, Double d) {
        try {
            this.json.put(str, d);
        } catch (JSONException e) {
        }
    }

    public void putString(String localKey, String value) {
        try {
            this.json.put(localKey, value);
        } catch (JSONException e) {
        }
    }

    public void putObject(String str, JsonData value) {
        try {
            // Stores value's own JSONObject, so the two stay linked.
            this.json.put(str, value.json);
        } catch (JSONException e) {
        }
    }

    public void putBoolean(String str, boolean value) {
        try {
            this.json.put(str, value);
        } catch (JSONException e) {
        }
    }

    public int size() {
        if (this.json == null) {
            return 0;
        }
        // Counts by iterating keys. The result matches the object's key count, and a null json
        // gives 0.
        int count = 0;
        Iterator keysIter = this.json.keys();
        while (keysIter.hasNext()) {
            keysIter.next();
            count++;
        }
        return count;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, which satisfies the compiler. At
        // run time the cast is erased and the original checked exception propagates. The method
        // never returns, and the RuntimeException return type only lets callers write "throw
        // rethrowUnchecked(th)".
        throw (T) thrown;
    }

}
