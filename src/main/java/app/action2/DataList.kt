/*
 * Wraps a mutable list of JsonData records and provides lookup, filtering, grouping and sorting
 * over it. Filtering runs a boolean expression against each record through ExpressionEvaluator.
 * Grouping and multi-key sorting read values with getPathValue, while findBy and single-key
 * sorting use getStringOrEmpty. Lookups that miss return a new empty JsonData instead of null.
 * getDataList hands out the live backing list, so edits made through it show up here, while the
 * sort methods return sorted copies.
 */
package app.action2

import com.quaridor.ccmd.data.tools.ContentUtils
import com.quaridor.ccmd.data.tools.ExpressionEvaluator
import org.json.JSONException
import org.json.JSONObject

class DataList(private var dataList: MutableList<JsonData> = ArrayList()) : Iterable<JsonData> {

    fun add(data: JsonData) {
        dataList.add(data)
    }

    fun insert(index: Int, data: JsonData) {
        dataList.add(index, data)
    }

    val isEmpty: Boolean
        get() = dataList.isEmpty()

    override fun iterator(): Iterator<JsonData> = dataList.iterator()

    fun filter(conditions: String): List<JsonData> {
        return dataList.filter { data ->
            ExpressionEvaluator(conditions, data).evaluateBoolean()
        }
    }

    /**
     * Returns the first record whose value under key equals value, or an empty JsonData when none
     * does.
     */
    fun findBy(key: String, value: Any?): JsonData {
        for (dataItem in dataList) {
            if (dataItem.getStringOrEmpty(key) == value) {
                return dataItem
            }
        }
        return JsonData()
    }

    fun findByValue(value: String): JsonData {
        for (dataItem in dataList) {
            // Matches against the record's whole text form, ignoring case, so a hit can come from
            // any part of that text rather than from one field.
            if (dataItem.toString().contains(value, ignoreCase = true)) {
                return dataItem
            }
        }
        return JsonData()
    }

    fun getDataList(): MutableList<JsonData> = dataList

    fun groupByKey(key: String): MutableMap<String, MutableList<JsonData>> {
        return groupBy(key, dataList)
    }

    fun groupBy(key: String, list: List<JsonData>): MutableMap<String, MutableList<JsonData>> {
        val groupedMap = mutableMapOf<String, MutableList<JsonData>>()
        list.forEach { item ->
            val value = item.getPathValue(key)
            // getOrPut creates a group's list the first time its value appears, so records sharing
            // a path value land in one list in their original order.
            groupedMap.getOrPut(value) { mutableListOf() }.add(item)
        }
        return groupedMap
    }


    /**
     * Returns the first record that has key, nesting that record's json under key in a new object
     * rather than extracting the key's own value.
     */
    @Throws(JSONException::class)
    fun pickByKey(key: String): JsonData {
        dataList.forEach { jsonData ->
            if (jsonData.hasKey(key)) {
                val jsonObject = JSONObject()
                jsonObject.put(key, jsonData.json)
                return JsonData(jsonObject)
            }
        }
        return JsonData()
    }

    fun remove(data: JsonData) {
        dataList.remove(data)
    }

    fun sortBy(key: String, ascending: Boolean): DataList {
        return DataList(dataList.sortedWith(createKeyComparator(key, ascending)).toMutableList())
    }

    fun sortByKeys(keys: Array<out String>, ascending: Boolean): List<JsonData> {
        // Unlike sortBy, this returns a plain list; both sort a copy, so the backing list keeps
        // its order.
        return dataList.sortedWith(createKeysComparator(keys, ascending)).toMutableList()
    }

    private fun createKeyComparator(key: String, ascending: Boolean): Comparator<JsonData> {
        return Comparator { a, b ->
            val aValue = a.getStringOrEmpty(key)
            val bValue = b.getStringOrEmpty(key)
            // Empty values sort last in both directions: an empty a returns 1, an empty b returns
            // -1, and two empties tie.
            if (aValue.isEmpty()) return@Comparator if (bValue.isEmpty()) 0 else 1
            if (bValue.isEmpty()) return@Comparator -1

            when {
                // Numeric comparison keeps "9" before "10", which text order would reverse.
                // Whole numbers compare exactly before any float rounding.
                ContentUtils.isLong(aValue) && ContentUtils.isLong(bValue) -> {
                    if (ascending) aValue.toLong().compareTo(bValue.toLong())
                    else bValue.toLong().compareTo(aValue.toLong())
                }
                // Reached only when the values are not both whole numbers but both parse as
                // floats, e.g. "2.5" against "10.5" compares as 2.5 < 10.5.
                ContentUtils.isFloat(aValue) && ContentUtils.isFloat(bValue) -> {
                    if (ascending) aValue.toFloat().compareTo(bValue.toFloat())
                    else bValue.toFloat().compareTo(aValue.toFloat())
                }
                else -> {
                    // Mixed or non-numeric values fall back to case-sensitive string order by
                    // character codes.
                    if (ascending) aValue.compareTo(bValue)
                    else bValue.compareTo(aValue)
                }
            }
        }
    }

    /**
     * Compares key by key and stops at the first nonzero result, so later keys only break ties.
     */
    private fun createKeysComparator(keys: Array<out String>, ascending: Boolean): Comparator<JsonData> {
        return Comparator { a, b ->
            var result = 0
            for (key in keys) {
                // A leading dot is stripped before the path lookup; keys must not be blank, since
                // it[0] on an empty trimmed key throws.
                val cleanedKey = key.trim().let { if (it[0] == '.') it.substring(1) else it }
                val aValue = a.getPathValue(cleanedKey)
                val bValue = b.getPathValue(cleanedKey)
                result = when {
                    aValue.isEmpty() -> if (bValue.isEmpty()) 0 else 1
                    bValue.isEmpty() -> -1
                    ContentUtils.isLong(aValue) && ContentUtils.isLong(bValue) -> {
                        if (ascending) aValue.toLong().compareTo(bValue.toLong())
                        else bValue.toLong().compareTo(aValue.toLong())
                    }
                    ContentUtils.isFloat(aValue) && ContentUtils.isFloat(bValue) -> {
                        if (ascending) aValue.toFloat().compareTo(bValue.toFloat())
                        else bValue.toFloat().compareTo(aValue.toFloat())
                    }
                    else -> {
                        if (ascending) aValue.compareTo(bValue)
                        else bValue.compareTo(aValue)
                    }
                }
                if (result != 0) break
            }
            result
        }
    }
}
