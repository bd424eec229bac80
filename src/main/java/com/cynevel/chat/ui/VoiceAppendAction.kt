/*
 * Appends an incoming voice message for a spoken line and scrolls the list to the bottom. The
 * duration is read from the audio file off the main thread.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VoiceAppendAction(private val messages: SnapshotStateList<ChatMessage>, private val line: String, private val file: File?, private val uiScope: CoroutineScope, private val listState: LazyListState) {
    suspend fun append() {
        // For example, when the file gives no positive duration, a 20-character line gets
        // 20*3/10+1 = 7 seconds.
        var dur = withContext(Dispatchers.IO) { audioDurationSec(file) }
        // Unknown duration: estimate it from the text length
        if (dur <= 0) dur = (line.length * 3 / 10 + 1)
        val ts = "\u73b0\u5728"
        // A null file leaves audioPath null, so playback later depends on the URL or on synthesis.
        val msg = ChatMessage(fromMe = false, text = line, time = ts, isVoice = true, durationSec = dur, audioPath = file?.absolutePath)
        // The add happens before the scroll so that the bottom position includes the new message.
        messages.add(msg); scrollBottom(uiScope, listState, messages)
    }
}
