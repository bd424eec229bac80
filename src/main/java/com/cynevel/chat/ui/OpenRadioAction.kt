/*
 * Wraps a radio-opening callback so it can be passed as a plain action.
 */
package com.cynevel.chat.ui

class OpenRadioAction(private val onOpenRadio: () -> Unit) : () -> Unit {
    override fun invoke() { onOpenRadio() }
}
