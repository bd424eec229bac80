/*
 * Callable that forwards a SoulApi refusal item, together with the context and chat UI state
 * captured at construction, to handleRefuse.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynevel.chat.SoulApi
import kotlinx.coroutines.CoroutineScope

internal class RefuseHandler(
    private val context: Context,
    private val replyTyping: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<ChatMessage>
) : (SoulApi.RefuseItem) -> Unit {
    override fun invoke(item: SoulApi.RefuseItem) {
        // handleRefuse takes the list state before the messages, the same order as this
        // constructor; keep the two aligned when editing either.
        handleRefuse(
            context,
            replyTyping,
            uiScope,
            listState,
            messages,
            item,
        )
    }
}
