/*
 * Supplies a shared callback that does nothing when invoked.
 */
package com.cynevel.chat.ui

object EmptyAction : () -> Unit {
    override fun invoke() {}
}
