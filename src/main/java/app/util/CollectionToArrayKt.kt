/*
 * Copies a collection's elements into an object array by iterating it, instead of trusting the
 * reported size. If the iterator yields more elements than the size, the array grows by about
 * half; if it yields fewer, the array is trimmed to the count. Either function may return a
 * different array from the one it started with, so callers must use the returned value.
 */
package app.util

private val EMPTY_ARRAY: Array<Any?> = arrayOf<Any?>()

fun toObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // Every empty result is this one shared instance, not a new array.
    if (size == 0) return EMPTY_ARRAY
    val it = collection.iterator()
    if (!it.hasNext()) return EMPTY_ARRAY
    var result: Array<Any?> = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) {
                return result
            } else {
                // The collection grew while iterating: enlarge by half, capped near Int.MAX_VALUE
                var newCapacity = (i * 3 + 1) ushr 1
                if (newCapacity <= i) {
                    newCapacity = 2147483645
                    if (i >= 2147483645) throw OutOfMemoryError()
                }
                result = result.copyOf(newCapacity)
            }
        } else {
            if (!it.hasNext()) {
                // The iterator produced fewer elements than the size, so the array is trimmed to
                // the i elements actually read.
                result = result.copyOf(i)
                return result
            }
        }
    }
}

fun toObjectArrayWith(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // An empty source gets a null marker at index 0 of the caller's array, which is then
        // returned.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result: Array<Any?> = if (size <= array.size) {
        array
    } else {
        // The new array takes the caller's array element type, not plain Object.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) {
                return result
            } else {
                // The collection grew while iterating: enlarge by half, capped near Int.MAX_VALUE
                var newCapacity = (i * 3 + 1) ushr 1
                if (newCapacity <= i) {
                    newCapacity = 2147483645
                    if (i >= 2147483645) throw OutOfMemoryError()
                }
                result = result.copyOf(newCapacity)
            }
        } else {
            if (!it.hasNext()) {
                if (result === array) {
                    // Mark the end of the copied elements in the caller's array
                    array[i] = null
                    return array
                }
                result = result.copyOf(i)
                return result
            }
        }
    }
}
