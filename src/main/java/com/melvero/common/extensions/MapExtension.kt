@file:JvmName("MapExtension")

package com.melvero.common.extensions

import kotlinx.serialization.json.Json
import com.melvero.common.CommonInit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.text.TextUtils
import android.util.Log
import kotlin.math.floor

fun Map<String, Any?>.copy() : Map<String,Any?> = this.toMutableMap()

/**
 * Only String values are read, so a stored Boolean or number yields defaultValue; text is parsed
 * by toBool.
 */
fun Map<String, Any?>?.getBoolean(key: String, defaultValue: Boolean = false): Boolean = getString(key)?.toBool(defaultValue) ?: defaultValue
/**
 * A stored Int is not a String, so only numeric text such as "42" gives a number; anything else
 * gives defaultValue (-1 unless given).
 */
fun Map<String, Any?>?.getInt(key: String, defaultValue: Int = -1): Int = getString(key)?.toIntOrNull() ?: defaultValue
fun Map<String, Any?>?.getList(key: String): List<Any?>? = this?.get(key) as? List<Any?>
fun Map<String, Any?>?.getMap(key: String): Map<String, Any?>? = this?.get(key) as? MutableMap<String, Any?>
fun Map<String, Any?>?.getString(key: String, defaultValue: String? = null): String? = this?.get(key) as? String ?: defaultValue

fun List<Any?>?.getInt(index: Int, defaultValue: Int = -1): Int = getString(index)?.toIntOrNull() ?: defaultValue
fun List<Any?>?.getMap(index: Int): Map<String, Any?>? = this?.get(index) as? Map<String, Any?>
fun List<Any?>?.getString(index: Int): String? = this?.get(index) as? String

/**
 * Joins parts 0..upToIndex inclusive, e.g. ["a","b","c"] with 1 gives "a.b"; a negative index
 * gives "".
 */
private fun getPathUpToSelectedIndex(parts: List<String>, upToIndex: Int): String {
    if(upToIndex < 0)
        return ""
    return parts.subList(0, upToIndex + 1).joinToString(".")
}

/**
 * Resolves a dotted path whose parts may carry "[n]" or "[selected]". Returns "" when nothing is
 * found; String results have double quotes escaped.
 */
fun Map<String, Any?>.getPathValue(path: String): String {
    if (this.isEmpty()) {
        return ""
    }

    val parts = path.split(".")
    var m: Map<String, Any?> = this
    var lastKey = ""
    var selectedIndex = 0

    for ((index, part) in parts.withIndex()) {
        var key = part
        if (key.contains("[")) {
            val bracketIndex = key.indexOf("[")
            // Takes the text between the first '[' and the final character, so "list[3]" gives key
            // "list" and index "3".
            var selected = key.substring(bracketIndex + 1, key.lastIndex)
            key = key.substring(0, bracketIndex)
            // "[selected]" asks the binding manager for the current index of the path up to this
            // part; an empty answer ends the lookup with "".
            if (!selected.isNumeric() && selected.equals("selected", true)) {
                val basePath = getPathUpToSelectedIndex(parts, index)
                selected = CommonInit.bindingManager.getSelectedIndexFoArrayItem(basePath)
                if (selected.isEmpty())
                    return ""
            }
            if (selected.isNumeric()) {
                // selectedIndex is not reset, so a later part without brackets reuses the last
                // index seen.
                selectedIndex = selected.toInt() // what to do if there is an selected index and it is not numeric?
            }
        }

        // Get value
        val value = m[key]
        // A missing first part is skipped and the search stays on this map, so a leading segment
        // such as "this" need not exist.
        if (value == null) {
            if(index > 0)
                return ""
            lastKey = ""
            continue
        }
        lastKey = key

        val tmp = value as? Map<String, Any?>
        if (tmp != null) {
            m = tmp
            continue
        }
        val list: List<Any?>? = value as? List<Any?>
        if (list != null) {
            val lastPath = parts.last()
            // Array path search such as this.accounts..header[1] or this.accounts..list[3][1] and it will return the size.
            // Hmm, if there is list[3][3] we might still have to use the regex somehow.
            val subLastPath = if (lastPath.contains("["))
                Regex("\\[[0-9]*\\]$").find(lastPath)?.let { item ->
                    lastPath.replace(item.value, "")
                } ?: "" else ""
            // When the list is the path's target, returns the indexed item of a String list, the
            // indexed item as JSON for a map list, else the size.
            if (Regex(".*\\[[0-9]*\\]$").matches(path) && subLastPath == key || key == lastPath) {
                // Need to only get size, if the last part of the path is a index. If there are more parts it means an array one of it's indexes are part of the searched object.
                return if (list.isNotEmpty() && list[0] is String) { // TODO: cleanup
                    if(path.endsWith("]"))
                        list.getOrNull(selectedIndex) as? String ?: ""
                    else
                        "${list.size}"
                } else
                    if(path.endsWith("]") && lastPath.contains("[") && list.isNotEmpty() && list[0] is Map<*, *>) {
                        (list.getOrNull(selectedIndex) as? Map<String, Any?>)?.toJSONString() ?: ""
                    }
                    else
                        "${list.size}"
            }
            // Descends into the element at selectedIndex; an index beyond the list throws
            // IndexOutOfBoundsException.
            val selectedMap = list[selectedIndex] as? Map<String, Any?>
            if (selectedMap != null) {
                m = selectedMap
                continue
            }
            (list[selectedIndex] as? String)?.let { return it }
        }

        // A String met before the last part ends the lookup.
        if (value is String) {
            return Regex("\"").replace(value, "\\\\\"")
        }
    }

    // Looks up lastKey inside the map reached last; when absent, that whole map is returned as
    // JSON.
    val value = m[lastKey]
    return when(value) {
        null -> if(lastKey.isNotEmpty()) m.toJSONString() else ""
        else -> {
            if(lastKey.isNotEmpty()) {
                (value as? String)?.let { item ->
                    if (item.isNumeric()) {
                        // Numeric text is normalised, e.g. "5.0" becomes "5" while "5.5" stays
                        // "5.5".
                        val d = item.toDouble(Double.POSITIVE_INFINITY)
                        return if (d == floor(d) && !d.isInfinite()) {
                            d.toInt().toString()
                        } else {
                            d.toString()
                        }
                    }
                }
                (value as? String)?.let { item -> Regex("\"").replace(item, "\\\\\"") } ?: value.toString()
            } else
                ""
        }
    }
}

fun Map<String, Any?>?.isList(key: String): Boolean {
    if (this == null)
        return false
    return get(key) is List<*>
}

/**
 * Only a single-entry map has a name; any other size gives "".
 */
fun Map<String, Any?>.name(): String {
    if(size != 1)
        return ""
    return keys.first()
}

fun Map<String, Any?>.putDataList(listname: String, dataList: List<Map<String,Any?>> ) {
    // Appends to a copy of any existing list and writes it back; the receiver must be mutable or
    // the cast throws.
    val list = (getList(listname) ?: ArrayList()).toMutableList()
    list.addAll(dataList)
    (this as MutableMap<String, Any?>)[listname] = list
}

@Throws(JSONException::class)
fun Map<String, Any?>.putDataToList(listname: String, data: Map<String, Any?> ) {
    // Stores an org.json JSONArray, not a Kotlin List, so getList on this key returns null
    // afterwards. The receiver must be a HashMap.
    val jsonData = JSONObject(this.toJSONString())
    
    try {
        var jsonArray = jsonData.optJSONArray(listname)
        if (jsonArray == null) {
            jsonArray = JSONArray()
        }
        jsonArray.put(JSONObject(data.toJSONString()))
        (this as HashMap<String, Any?>)[listname] = jsonArray

    } catch (e: JSONException) {
        Log.e(javaClass.name, "putDataToList JSON Exception : " + e.message)
    }
}

// Writes the value at the given path into a JSON copy of this map, whose entries then replace
// this map's; the receiver must be mutable or the cast throws.
fun Map<String,Any?>.putPathObjectValue(path: String, value: Any) {
    try {
        val parts = path.split(".").toMutableList()
        var jsonData = JSONObject(this.toJSONString())
        val root = jsonData
        var key = ""
        var selectedIndex = 0
        for(part in parts.withIndex()) {
            key = part.value
            if(key.contains("[")) {
                var selected = key.substring(key.indexOf('[') + 1, key.lastIndex)
                key = key.substring(0, key.indexOf('['))
                if(!selected.isNumeric() && selected.equals("selected",true)) {
                    val basePath = getPathUpToSelectedIndex(parts, part.index)
                    selected = CommonInit.bindingManager.getSelectedIndexFoArrayItem(basePath)
                    if(TextUtils.isEmpty(selected))
                        return
                }
                if(selected.isNumeric()) {
                    selectedIndex = selected.toInt() // what to do if there is an selected index and it is not numeric?
                }
            }
            if(jsonData.has(key)) {
                if(jsonData.get(key) is JSONObject) {
                    jsonData = jsonData.get(key) as JSONObject
                } else if(jsonData.get(key) is JSONArray) {
                    val list = jsonData.getJSONArray(key)
                    val lastPath = parts.last()
                    val subLastPath = if (lastPath.contains("["))
                        Regex("\\[[0-9]*\\]$").find(lastPath)?.let { item ->
                            lastPath.replace(item.value, "")
                        } ?: "" else ""
                    // A path that targets the list itself is left unchanged.
                    if (Regex(".*\\[[0-9]*\\]$").matches(path) && subLastPath == key || key == lastPath) {
                        // todo: it might be that something needs to be updated differently, here
                        return  // Need to only update if the last part of the path is a index. If there are more parts it means an array one of it's indexes are part of the searched object.
                    }
                    jsonData = list.getJSONObject(selectedIndex)
                } else if(jsonData.get(key) is String) {
                    jsonData.put(key, value)
                    (this as MutableMap<String, Any?>).putAll(root.asMap())
                    return
                }
            } else {
                // Missing intermediate keys are created as empty objects; the last part is written
                // after the loop.
                if(part.index + 1 < parts.size) {
                    jsonData.put(key, JSONObject())
                    jsonData = jsonData.get(key) as JSONObject
                }
            }
        }

        jsonData.put(key, value)
        (this as MutableMap<String, Any?>).putAll(root.asMap())

    } catch (e: JSONException) {
        // JSON errors are only logged while debugging and are otherwise dropped.
        if (CommonInit.util.isDebugging) {
            Log.e(javaClass.name, "JSONException on putPathValue : " + path + " : " + e.message)
        }
    }
}

fun Map<String, Any?>.toJSONString(): String =
    JSONObject(this).toString()
