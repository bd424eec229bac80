/*
 * Provides a content-type lookup for lazy list items that gives every item the same type.
 */
package com.cynevel.chat.ui

class LazyItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Indexing the list still throws for an out-of-range index, yet the result is always null.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
