/*
 * Callable for a ready voice file: it launches a coroutine on scope so the suspending
 * VoiceAppendAction append runs without blocking the caller.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HerVoiceFileCallback(
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<ChatMessage>,
    private val line: String,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState
) : (File) -> Unit {
    override fun invoke(file: File) {
        // invoke returns before the append finishes, so callers can't assume the message is
        // already in the list.
        scope.launch {
            VoiceAppendAction(messages, line, file, uiScope, listState).append()
        }
    }
}
