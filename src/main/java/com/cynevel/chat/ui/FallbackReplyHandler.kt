/*
 * Callable that reports a failed reply in the chat: it stops the typing indicator, appends a
 * non-user message and scrolls to the bottom.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class FallbackReplyHandler(
    private val messages: SnapshotStateList<ChatMessage>,
    private val replyTyping: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        replyTyping.value = false
            // A message containing the marker string is shown unchanged; any other message is
            // replaced with a fixed canned text, so its raw content is not shown.
            messages.add(
                ChatMessage(
                    false,
                    if (!msg.contains("余额")) "网络好像不太好，再发一次好不好" else msg,
                    "现在"
                )
            )
        scrollBottom(uiScope, listState, messages)
    }
}
