package com.melvero.common.extensions

import kotlinx.serialization.json.Json
import org.json.JSONObject
import android.util.Log

/**
 * Whole-entry search over the list, so "" or "ue" matches no entry.
 */
fun String.isTrue() = ",true,yes,on,+,".indexOf("," + this.lowercase() + ",") > -1

fun String.isFalse() = ",false,no,off,-,".indexOf("," + this.lowercase() + ",") > -1

fun String.toBool(defaultValue: Boolean): Boolean {
    return if(this.isTrue())
        true
    else if(this.isFalse())
        false
    else if(this.lowercase() == "")
        defaultValue
    else
        this.toIntOrNull()?.let { number ->
            return when {
                number > 0 -> true
                number < 0 -> false
                else -> defaultValue
            }
        } ?: defaultValue
}

fun String.toDouble(defaultValue: Double): Double = toDoubleOrNull() ?: defaultValue

// If the content of the string is json then it will return it as a Map
fun String.toMap() : Map<String, Any?>? {
    return try {
        // JSON that is not an object fails the cast, is caught and gives null.
        JSONObject(this).asMap()
    } catch (e: Throwable) {
        Log.w(this::class.java.name, "String.toMap(): " + e.message)
        null
    }
}

fun String.isNumeric() : Boolean {
    return this.toDoubleOrNull() != null
}
