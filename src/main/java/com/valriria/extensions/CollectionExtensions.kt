/*
 * Returns the first element matching a predicate, paired with its index; it stops at the first
 * hit.
 */
package com.valriria.extensions

inline fun <T> Collection<T>.findIndexed(predicate: (T) -> Boolean): Pair<Int, T>? {
    forEachIndexed { index, element ->
        if (predicate(element)) return index to element
    }
    // An empty collection or no match gives null.
    return null
}
