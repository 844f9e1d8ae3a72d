/*
 * Converts org.json trees into plain Kotlin lists and maps, and adds type-check, cast and
 * boolean-to-string helpers.
 */
package com.melvero.common.extensions

import org.json.JSONArray
import org.json.JSONObject

const val CONST_TRUES = "true,yes,on,+,"
const val CONST_FALSES= "false,no,off,-,"

fun JSONArray.asList(): List<Any?>{
    val list = mutableListOf<Any?>()
    for (i in 0 until length()){
        val item = get(i)
        list.add(i, when (item){
            is JSONObject -> item.asMap()
            is JSONArray -> item.asList()
            else -> item.toString()
        })
    }
    return list
}

fun JSONObject.asMap(): Map<String, Any?>{
    val keys: Iterator<String> = keys()
    val map = mutableMapOf<String, Any?>()
    keys.forEach { key ->
        val item = this[key]
        map[key] = when(item){
            is JSONArray -> item.asList()
            is JSONObject -> item.asMap()
            // Matches JSON null by equality and stores a real null, unlike asList.
            JSONObject.NULL -> null
            else -> item.toString()
        }
    }
    return map
}

inline fun <reified T>Any?.checkCast(): Boolean{
    return this is T
}

/**
 * Returns the value typed as T, or null when it is not a T.
 */
inline fun <reified T>Any?.tryCast(): T?{
    return if (this is T){
        this
    } else null
}

fun Boolean.toStringConst(): String{
    return if (this){
        "true"
    } else {
        "false"
    }
}
