/*
 * Turns her reply text into chat bubbles and drives the "typing" indicator. askHerReply shows
 * typing and hands three handlers to SoulApi.reply. addHerReply splits a reply with herLines and
 * posts the lines one after another on the given scope, pausing before each. handleRefuse shows a
 * refusal bubble in their place. The MutableState accessors at the end only read and write the
 * chat page's flags.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynevel.chat.SoulApi
import com.cynevel.chat.SoulTts
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 她回复里要说成语音的一行以此开头，其余每行是一个文字气泡。 */
internal const val VOICE_LINE_MARK = "[语音]"

/** 滚到最后一条消息（uiScope 是页面的 scope，页面没了就不滚）。 */
internal fun scrollBottom(uiScope: CoroutineScope, listState: LazyListState, messages: List<ChatMessage>) {
    // Launched on the page scope, so the scroll is dropped if the page is gone; the empty check
    // avoids index -1, and runCatching swallows a scroll that is interrupted.
    uiScope.launch {
        if (messages.isNotEmpty()) runCatching { listState.animateScrollToItem(messages.size - 1) }
    }
}

/** 把她的回复拆成行：空行不要，以 [VOICE_LINE_MARK] 开头的行说成语音。 */
internal fun herLines(text: String): List<ChatScreen.HerLine> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { line ->
        if (line.startsWith(VOICE_LINE_MARK)) line.removePrefix(VOICE_LINE_MARK).trim().ifEmpty { null }?.let { ChatScreen.HerLine(it, true) }
        else ChatScreen.HerLine(line)
    }

/**
 * 她的回复：一行一个气泡，逐条出现，每条之前显示「正在输入」（按字数停顿）；
 * 语音行先经 SoulTts 合成，再由 addHerReplyVoice 作为语音消息加入。
 * 每条都经 ChatSession.addLocal 发往服务端，带上这一轮的 turnId。
 */
internal fun addHerReply(
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    typing: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    scope: CoroutineScope,
    text: String,
    turnId: String = "",
) {
    val lines = herLines(text)
    // A reply with no usable lines clears typing at once and posts nothing.
    if (lines.isEmpty()) { typing.value = false; return }
    scope.launch {
        for (line in lines) {
            typing.value = true
            // The pause grows with length and is capped: 10 chars give 300 + 600 = 900 ms, while
            // 30 chars would give 2100 ms and are cut to 2000.
            delay((300L + line.text.length * 60L).coerceAtMost(2_000L))
            if (line.voice) {
                // Suspends until SoulTts hands back the file (possibly null), so a voice line is
                // posted before the next line starts and order is kept.
                val file = suspendCoroutine<File?> { c -> SoulTts.speak(line.text, context) { c.resume(it) } }
                addHerReplyVoice(line, file, turnId, typing, uiScope, listState, messages)
            } else {
                // Each bubble carries the turnId of the message it answers, linking it to that
                // turn on the server.
                ChatSession.addLocal("assistant", "text", JSONObject().put("text", line.text),
                    ChatMessage(false, line.text, "现在"), turnId = turnId)
                typing.value = false
                scrollBottom(uiScope, listState, messages)
            }
        }
    }
}

/** 我发出一条后：滚到底、显示她正在输入，请她回复；回复、失败、拒绝各交给对应的处理。 */
internal fun askHerReply(
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    typing: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    scope: CoroutineScope,
    text: String,
    turnId: String,
) {
    // Scrolls first so the message just sent is visible while she is typing.
    scrollBottom(uiScope, listState, messages)
    typing.value = true
    SoulApi.reply(
        context, text, turnId,
        HerReplyHandler(turnId, context, messages, typing, uiScope, listState, scope),
        FallbackReplyHandler(messages, typing, uiScope, listState),
        RefuseHandler(context, typing, uiScope, listState, messages),
    )
}

/** 她拒绝回答：收起「正在输入」，她的话（没有时用默认的一句）作为本地气泡显示。 */
@Suppress("UNUSED_PARAMETER")
internal fun handleRefuse(
    context: Context,
    replyTyping: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    messages: SnapshotStateList<ChatMessage>,
    item: SoulApi.RefuseItem,
) {
    Log.w("SoulChat", "reply refused: ${item.reason}")
    replyTyping.value = false
    // A blank refusal text is replaced by a fixed default line; this bubble is added directly to
    // messages, not through ChatSession.addLocal.
    messages.add(ChatMessage(false, item.text.ifBlank { "这个我不想聊，我们换个话题好不好" }, "现在"))
    scrollBottom(uiScope, listState, messages)
}

// 聊天页状态（remember 的 MutableState）的读写。
internal fun isTyping(typing: MutableState<Boolean>): Boolean = typing.value

internal fun isProactiveBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setProactiveBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun isLoadingOlder(loading: MutableState<Boolean>): Boolean = loading.value

internal fun setLoadingOlder(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

internal fun isNoMoreOlder(noMore: MutableState<Boolean>): Boolean = noMore.value

internal fun setNoMoreOlder(noMore: MutableState<Boolean>, value: Boolean) { noMore.value = value }

internal fun isSeenScroll(seen: MutableState<Boolean>): Boolean = seen.value

internal fun setSeenScroll(seen: MutableState<Boolean>, value: Boolean) { seen.value = value }
