package com.cynevel.chat.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ChatScreenScrollState(
    private val listState: LazyListState,
) : () -> Triple<Int, Int, Boolean> {
    /**
     * Order matters: OlderPageLoader destructures this as index, pixel offset,
     * canScrollBackward.
     */
    override fun invoke(): Triple<Int, Int, Boolean> =
        Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.canScrollBackward)
}
