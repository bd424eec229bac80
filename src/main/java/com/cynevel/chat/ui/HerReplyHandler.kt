/*
 * Callable that captures one turn's id and the screen's UI state, so a reply text can be handed to
 * addHerReply with a single argument.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class HerReplyHandler(
    private val turnId: String,
    private val context: Context,
    private val messages: SnapshotStateList<ChatMessage>,
    private val replyTyping: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState,
    private val scope: CoroutineScope
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The arguments follow addHerReply's parameter order. uiScope and scope have the same
        // type, so swapping them would still compile, and turnId goes after the text.
        addHerReply(
            context,
            messages,
            replyTyping,
            uiScope,
            listState,
            scope,
            text,
            turnId,
        )
    }
}
