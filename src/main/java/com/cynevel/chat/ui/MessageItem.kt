/*
 * Renders one chat message row in a lazy list by reading the message at the given index and
 * deriving its display inputs from shared state. Each tap callback is a small action object:
 * opening a long voice message, opening a video, and toggling the timestamp. The avatar,
 * debug-mode and selected-time states are read during composition, so changing them recomposes the
 * row.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MessageItem(
    private val items: List<ChatMessage>,
    private val roundNos: List<Int>,
    private val onOpenMoments: () -> Unit,
    private val onOpenAudioPlayer: (path: String, durationSec: Int) -> Unit,
    private val context: Context,
    private val debugMode: MutableState<Boolean>,
    private val herAvatar: MutableState<Bitmap?>,
    private val myAvatar: MutableState<Bitmap?>,
    private val timeMsg: MutableState<ChatMessage?>,
    private val onOpenVideoPlayer: (filenamePathOrUrl: String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Only incoming voice messages of 60 seconds or more get this action, so a 45-second voice
        // message gets null.
        val onOpenLongVoice = if (msg.isVoice && !msg.fromMe && msg.durationSec >= 60) OpenLongVoiceAction(msg, onOpenAudioPlayer, context) else null
        // In debug mode, getOrNull yields null when roundNos is shorter than items instead of
        // throwing.
        val roundNo = if (debugMode.value) roundNos.getOrNull(index) else null
        val her = herAvatar.value
        val mine = myAvatar.value
        // Identity comparison means only this exact instance shows its time, not an equal copy.
        val showTime = timeMsg.value === msg
        val videoUrl = msg.videoUrl
        // Keyed on the callback and URL, so recompositions reuse the same action object.
        val onOpenVideo = if (videoUrl != null) remember(onOpenVideoPlayer, videoUrl) { OpenVideoAction(onOpenVideoPlayer, videoUrl) } else null
        val onToggleTime = remember(msg) { ToggleTimeMessageAction(msg, timeMsg) }

        MessageRow(
            msg = msg, roundNo = roundNo, herAvatarBitmap = her, myAvatarBitmap = mine, onOpenMoments = onOpenMoments, onOpenRadio = EmptyAction,
            onOpenLongVoice = onOpenLongVoice, onOpenVideo = onOpenVideo,
            showTime = showTime, onToggleTime = onToggleTime
        )
    }
}
