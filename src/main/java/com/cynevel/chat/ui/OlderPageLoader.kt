/*
 * Watches scroll snapshots and decides when to ask SoulChatSync for an older page. seenScroll
 * records that the user scrolled off the top. loadingOlder blocks overlapping requests, and
 * noMoreOlder stops requests for good. The load callback clears loadingOlder and resets
 * seenScroll, so the next load needs a fresh scroll down and back to the top.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynevel.chat.SoulChatSync
import kotlinx.coroutines.flow.FlowCollector

internal class OlderPageLoader(
    private val messages: SnapshotStateList<ChatMessage>,
    private val context: Context,
    private val seenScroll: MutableState<Boolean>,
    private val loadingOlder: MutableState<Boolean>,
    private val noMoreOlder: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (firstIndex, firstOffset, canScrollBack) = value
        if (firstIndex > 0) setSeenScroll(seenScroll, true)
        if (isLoadingOlder(loadingOlder) || isNoMoreOlder(noMoreOlder) || messages.isEmpty()) return
        // Messages with seq 0 or less are skipped, and if none has a positive seq the result is 0.
        val oldestSeq = messages.firstOrNull { it.seq > 0 }?.seq ?: 0L
        // A seq of 1 or 0 means nothing older can exist, so loading stops here.
        if (oldestSeq <= 1L) { setNoMoreOlder(noMoreOlder, true); return }
        // Load older history when pulled back to the top, or when a short list can't scroll yet
        val pulledTop = firstIndex == 0 && firstOffset == 0 && isSeenScroll(seenScroll)
        // && binds tighter than ||, so a list of fewer than 8 messages that can't scroll back
        // loads even without a pull.
        if (pulledTop || !canScrollBack && messages.size < 8) {
            setLoadingOlder(loadingOlder, true)
            SoulChatSync.loadOlder(context, oldestSeq) { more ->
                setLoadingOlder(loadingOlder, false)
                if (!more) setNoMoreOlder(noMoreOlder, true)
                setSeenScroll(seenScroll, false)
            }
        }
    }
}
