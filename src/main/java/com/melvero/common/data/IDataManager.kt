/*
 * Contract for a keyed store of string-keyed maps, with an optional cache, system data, session,
 * secure and persistent lookups, path-based reads, and writes that may or may not refresh views.
 */
package com.melvero.common.data

interface IDataManager {
    val cache: MutableMap<String, MutableMap<String, Any?>>?
    val systemData: MutableMap<String, Any?>
    operator fun get(key: String): MutableMap<String, Any?>?
    fun getSessionDataValue(path: String): String?
    fun getGenericPathValue(path: String): String?
    fun getPathDataList(path: String): MutableList<Any?>?
    fun getProjectData(contentData: Map<String, Any?>): MutableMap<String, Any?>?
    fun getSecureData(key: String): MutableMap<String, Any?>?
    fun getPersistentData(key: String): MutableMap<String, Any?>?
    fun put(key: String, data: Map<String, Any?>?)
    /**
     * A call with only key and data resolves to the two-argument put above, because Kotlin prefers
     * the overload needing no defaults.
     */
    fun put(key: String, data: Map<String, Any?>?, origin: String = "no")
    fun remove(key: String)
    fun removePersistentData(key: String)
    fun updateSystemData(key: String, value: Any?)
    fun removeAndUpdateViews(key: String, origin: String)
    fun putWithoutUiChange(key: String, data: Map<String, Any?>?)
    fun removeSystemData(param: String)
}
