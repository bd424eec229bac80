/*
 * Turns one finished voice line into a chat message: it measures the audio on the IO dispatcher,
 * falls back to a length-based estimate, records the message through ChatSession.addLocal, then
 * clears the typing flag and scrolls down.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun addHerReplyVoice(
    voiceLine: ChatScreen.HerLine,
    file: File?,
    msgId: String,
    replyTyping: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    messages: SnapshotStateList<ChatMessage>
) {
    // audioDurationSec runs on the IO dispatcher, off the caller's thread.
    val measuredSec = withContext(Dispatchers.IO) { audioDurationSec(file) }
    // One timestamp feeds both the JSON payload and the ChatMessage, so the two records carry the
    // same epoch.
    val time = System.currentTimeMillis()
    // Estimate the duration from the text length when the audio length is unknown
    val durationSec = if (measuredSec > 0) measuredSec else voiceLine.text.length * 3 / 10 + 1
    val payload = JSONObject()
        .put("text", voiceLine.text)
        .put("duration_sec", durationSec)
        .put("epoch", time)
    ChatSession.addLocal(
            "assistant",
            "voice",
            payload,
            ChatMessage(
                false,
                voiceLine.text,
                "\u73b0\u5728",
                true,
                durationSec,
                file?.absolutePath,
                epoch = time
            ),
            file,
            "audio",
        msgId
    )
    replyTyping.value = false
    scrollBottom(uiScope, listState, messages)
}
