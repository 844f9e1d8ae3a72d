@file:JvmName("MapMergeExtension")

package com.melvero.common.extensions

/**
 * Only keys absent or null here take other's value; existing entries are never replaced, and a
 * map under a key both hold takes the other map's entries the same way. Always returns true.
 */
@JvmOverloads
fun MutableMap<String, Any?>.deepMerge(other: Map<String, Any?>, keepDuplicates: Boolean = true): Boolean {
    other.forEach {
        // If key does not exist always put the value from the other map
        val compareValue = this[it.key]
        if (compareValue == null) {
            this[it.key] = it.value
        } else {
            // So key exist; existing maps are merged in turn and lists are left unchanged
            if (compareValue !is Map<*, *> && compareValue !is List<*>) {
                // if not Map or List then just keep the compare value and use it for further changes
                this[it.key] = compareValue
            } else if (compareValue is MutableMap<*, *> && it.value is Map<*, *>) {
                (compareValue as MutableMap<String, Any?>).deepMerge(it.value as Map<String, Any?>, keepDuplicates)
            }
        }
    }
    return true
}

/**
 * Unlike deepMerge, other's values overwrite equal keys.
 */
fun MutableMap<String, Any?>.merge(other: Map<String, Any?>): Boolean {
    this.putAll(other)
    return true
}
