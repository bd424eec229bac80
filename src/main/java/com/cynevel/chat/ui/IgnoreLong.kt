/*
 * An object usable as a (Long) -> Unit callback that ignores its argument and does nothing.
 */
package com.cynevel.chat.ui

internal object IgnoreLong : (Long) -> Unit { override fun invoke(value: Long) {} }
