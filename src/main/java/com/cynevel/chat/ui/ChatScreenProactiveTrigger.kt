/*
 * Fetches one proactive message from SoulApi when the trigger fires and appends it to the shared
 * chat list. The busy flag is set before the request and cleared first thing in the callback, so
 * only one request runs at a time. A push that carries an item is handed to
 * ChatSession.applyRemote. Otherwise its kind picks a text, image, gif, audio or video bubble.
 * Image, gif and audio are downloaded first, and a failed download adds a text bubble in their
 * place. Each branch that adds a message then calls scrollBottom.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynevel.chat.SoulApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatScreenProactiveTrigger(
    private val context: Context,
    private val proactiveBusy: MutableState<Boolean>,
    private val typing: MutableState<Boolean>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) : (Boolean) -> Unit {
    override fun invoke(trigger: Boolean) {
        // Skips the request if the trigger is false, a proactive request is still in flight, or
        // typing is showing.
        if (!trigger || isProactiveBusy(proactiveBusy) || isTyping(typing)) return
        setProactiveBusy(proactiveBusy, true)
        // The busy flag is cleared before the null check, so a null push still allows the next
        // trigger.
        SoulApi.proactiveChat(context) { push ->
            setProactiveBusy(proactiveBusy, false); if (push == null) return@proactiveChat
            val item = push.item
            // A ready-made item wins over kind: the kind branches are not reached for this push.
            if (item != null) { ChatSession.applyRemote(listOf(item)); scrollBottom(uiScope, listState, messages); return@proactiveChat }
            // A kind not listed here adds nothing and logs nothing.
            when (push.kind) {
                "text" -> push.text?.let { addHerReply(context, messages, typing, uiScope, listState, scope, it) }
                "image" -> push.mediaUrl?.let { url ->
                    SoulApi.downloadMedia(context, url) { file ->
                        if (file != null) { messages.add(ChatMessage(false, "", "现在", isImage = true, imageFile = file.absolutePath)); scrollBottom(uiScope, listState, messages) }
                        else { Log.e("SoulProactive", "download fail: $url"); messages.add(ChatMessage(false, "（图片没下载下来）", "现在")); scrollBottom(uiScope, listState, messages) }
                    }
                }
                "gif" -> push.mediaUrl?.let { url ->
                    SoulApi.downloadMedia(context, url) { file ->
                        if (file != null) { messages.add(ChatMessage(false, "", "现在", isGif = true, gifFile = file.absolutePath)); scrollBottom(uiScope, listState, messages) }
                        else { Log.e("SoulProactive", "download fail: $url"); messages.add(ChatMessage(false, "（动图没下载下来）", "现在")); scrollBottom(uiScope, listState, messages) }
                    }
                }
                "audio" -> push.mediaUrl?.let { url ->
                    SoulApi.downloadMedia(context, url) { file ->
                        if (file != null) {
                            // Audio is the only kind that launches a coroutine, because its
                            // duration is read from the downloaded file before the bubble is
                            // added.
                            scope.launch {
                                val sec = withContext(Dispatchers.IO) { audioDurationSec(file) }
                                // A measured length that is not positive falls back to the
                                // server's durationSec; for example, 0 from the file and 12 in the
                                // push shows 12.
                                messages.add(ChatMessage(false, "", "现在", isVoice = true, durationSec = if (sec > 0) sec else push.durationSec, audioPath = file.absolutePath))
                                scrollBottom(uiScope, listState, messages)
                            }
                        } else { Log.e("SoulProactive", "download fail: $url"); messages.add(ChatMessage(false, "（语音没下载下来）", "现在")); scrollBottom(uiScope, listState, messages) }
                    }
                }
                "video" -> { messages.add(ChatMessage(false, "", "现在", isVideo = true, videoUrl = push.mediaUrl)); scrollBottom(uiScope, listState, messages) }
            }
        }
    }
}
