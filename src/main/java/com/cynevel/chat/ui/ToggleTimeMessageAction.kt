/*
 * Keeps at most one message's timestamp visible through a shared state.
 */
package com.cynevel.chat.ui

import androidx.compose.runtime.MutableState

class ToggleTimeMessageAction(private val message: ChatMessage, private val timeMsg: MutableState<ChatMessage?>) : () -> Unit {
    /**
     * Tapping the shown message hides it, and tapping any other message moves the timestamp there.
     */
    override fun invoke() { timeMsg.value = if (timeMsg.value === message) null else message }
}
