/*
 * Builds a lazy list key by passing an index and the item at that index to the supplied key
 * function.
 */
package com.cynevel.chat.ui

class LazyItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
