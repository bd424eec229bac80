/*
 * Builds the chat page around ChatSession's shared message list. On entry it calls onOpen, then
 * either plays the one-time intro script or asks once for a proactive message. It decodes both
 * avatars off the main thread. It keeps the list at the newest message and loads older pages when
 * the user scrolls to the top. Sending text adds a local user message with a fresh turn id and
 * asks her to reply, while stickers are added without asking. Reply, intro and proactive work run
 * on ChatSession.scope so they outlive the page; the page's own scope only scrolls.
 */
package com.cynevel.chat.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.cynevel.chat.SoulTts
import com.cynevel.chat.Sticker
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Only holds HerLine, which herLines produces and addHerReply consumes.
 */
object ChatScreen {
    /** 她回复中的一行（见 addHerReply）：voice 为 true 时合成语音，作为语音消息发出。 */
    data class HerLine(val text: String, val voice: Boolean = false)
}

/**
 * 聊天页：顶栏（返回、她的称呼/正在输入、通话、视频通话、更多），消息列表，
 * 输入栏（按住说话/文字、表情、发送）。进入时启动 ChatSession；首次进入放引导脚本，
 * 否则问一次她有没有主动要说的；launchCall 为 true 时直接打开通话页。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    onOpen: (Context) -> Unit,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onOpenVideo: (String) -> Unit,
    onSelect: (String) -> Unit,
    moreItems: () -> List<Pair<String, String>>,
    onOpenProfile: (String) -> Unit,
    launchCall: Boolean,
) {
    val context = LocalContext.current
    val messages = ChatSession.messages
    // 回复、引导、主动消息在应用级 scope 里跑完；页面 scope 只管滚动。
    val scope = ChatSession.scope
    val uiScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Shared with the reply helpers: they raise it while she is "typing", and the title shows it
    // in place of her name.
    val typing = remember { mutableStateOf(false) }
    val proactiveBusy = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val noMoreOlder = remember { mutableStateOf(false) }
    val seenScroll = remember { mutableStateOf(false) }
    val timeMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val debugMode = remember { mutableStateOf(false) }
    val herAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val myAvatar = remember { mutableStateOf<Bitmap?>(null) }
    val recording = remember { mutableStateOf(false) }
    // Checked once when the page is created; afterwards only the permission launcher's result
    // updates it.
    val hasRecordPerm = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasRecordPerm.value = it }
    var input by remember { mutableStateOf("") }
    var voiceMode by remember { mutableStateOf(false) }
    var stickersOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        onOpen(context)
        // The intro runs on the app-wide scope so leaving the page does not cut it short;
        // otherwise a proactive trigger is built and invoked once with true.
        if (!ChatIntro.played(context)) scope.launch { playIntro(context, messages, typing, uiScope, listState, scope) }
        else ChatScreenProactiveTrigger(context, proactiveBusy, typing, messages, uiScope, listState, scope)(true)
    }
    LaunchedEffect(launchCall) {
        // Keyed on launchCall, so the call opens on entry when the flag is true, and again if it
        // later turns true.
        if (launchCall) { onCall(); onSelect("callscene") }
    }
    LaunchedEffect(Unit) {
        // Decoded one after the other on the IO dispatcher; a missing or undecodable file leaves
        // that avatar null.
        herAvatar.value = withContext(Dispatchers.IO) { decodeAvatar(SoulWechatId.herAvatar(context)) }
        myAvatar.value = withContext(Dispatchers.IO) { decodeAvatar(SoulWechatId.myAvatar(context)) }
    }
    // 末尾来了新消息（发送、同步、实时推送）就滚到底；往前加载旧消息不动。
    val last by remember { derivedStateOf { messages.lastOrNull() } }
    // Keyed on the last element: appending changes it and jumps to the bottom without animation,
    // while prepending an older page leaves it unchanged and keeps the position.
    LaunchedEffect(last) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }
    // 拉到顶部加载更早的一页；最老的一条变了（首次同步、加载了一页）就重新看一次滚动位置。
    val oldestSeq by remember { derivedStateOf { messages.firstOrNull { it.seq > 0 }?.seq ?: 0L } }
    // Each change of the oldest server seq (only messages with seq above 0 count, 0 when there are
    // none) restarts the collector, so scroll position is evaluated again against the new list.
    LaunchedEffect(oldestSeq) {
        snapshotFlow(ChatScreenScrollState(listState))
            .collect(OlderPageLoader(messages, context, seenScroll, loadingOlder, noMoreOlder))
    }
    // 调试模式下每条消息旁显示它属于第几轮（第几句我说的）。
    val roundNos by remember {
        // Counts my messages seen so far: for me, her, her, me, her the numbers are 1, 1, 1, 2, 2;
        // her messages before my first one get 0.
        derivedStateOf { var n = 0; messages.map { if (it.fromMe) n++; n } }
    }
    // Round numbers are passed only in debug mode; the audio route Uri-encodes the path so slashes
    // inside a file path or URL do not split the route.
    val item = MessageItem(
        messages, if (debugMode.value) roundNos else emptyList(), { onSelect("moments") },
        { path, dur -> onSelect("audioplayer/${Uri.encode(path)}/$dur") },
        context, debugMode, herAvatar, myAvatar, timeMsg, onOpenVideo,
    )

    fun sendText() {
        val text = input.trim()
        // Blank input is ignored; surrounding spaces are trimmed before sending.
        if (text.isEmpty()) return
        input = ""
        // The same turnId tags my message and every bubble of her reply, tying them into one
        // round.
        val turnId = ChatSession.newClientId()
        ChatSession.addLocal("user", "text", JSONObject().put("text", text), ChatMessage(true, text, "现在"), turnId = turnId)
        askHerReply(context, messages, typing, uiScope, listState, scope, text, turnId)
    }

    // A sticker gets no turnId and asks for no reply; it only scrolls to show itself.
    fun sendSticker(s: Sticker) {
        ChatSession.addLocal("user", "sticker", JSONObject().put("sticker_id", s.id),
            ChatMessage(true, "", "现在", isSticker = true, stickerId = s.id))
        scrollBottom(uiScope, listState, messages)
    }

    // imePadding lifts the whole column, input bar included, above the soft keyboard.
    Column(Modifier.fillMaxSize().background(weBg).imePadding()) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().background(weCard).statusBarsPadding().height(52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = weIconDark)
            }
            // 点称呼看她的资料；长按切换调试显示（轮次）。
            Text(
                if (typing.value) "对方正在输入…" else SoulWechatId.herName(context).ifBlank { "TA" },
                style = WeTextStyle.rowTitle,
                modifier = Modifier.weight(1f).combinedClickable(
                    onClick = { onOpenProfile("ta") },
                    onLongClick = { debugMode.value = !debugMode.value },
                ),
            )
            IconButton(onClick = { onCall(); onSelect("callscene") }, Modifier.semantics { contentDescription = "语音通话" }) {
                ChatCallIcon.Content()
            }
            IconButton(onClick = { onCall(); onSelect("callscene") }) {
                ChatVideoCallIcon.Content()
            }
            Box {
                IconButton(onClick = { moreOpen = true }, Modifier.semantics { contentDescription = "更多" }) {
                    ChatMoreIcon.Content()
                }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    // moreItems is called again each time the menu composes, so the entries can
                    // change between openings.
                    for ((label, route) in moreItems()) {
                        DropdownMenuItem(onClick = { moreOpen = false; onSelect(route) }) { Text(label, style = WeTextStyle.rowTitle) }
                    }
                }
            }
        }
        // 消息列表
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Server messages are keyed by id; messages without one fall back to a key built from
            // their index.
            items(
                messages.size,
                key = LazyItemKey({ i, m -> (m as ChatMessage).id ?: "local$i" }, messages),
                contentType = LazyItemContentType(messages),
            ) { index -> item(this, index) }
        }
        // 输入栏
        Row(
            Modifier.fillMaxWidth().background(weCard).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Switching modes always closes the sticker panel, and entering voice mode without the
            // record permission asks for it.
            IconButton(onClick = {
                voiceMode = !voiceMode; stickersOpen = false
                if (voiceMode && !hasRecordPerm.value) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }) {
                Icon(if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                    contentDescription = if (voiceMode) "键盘" else "语音", tint = weIconDark)
            }
            if (voiceMode) {
                // 按住说话：松开发送，滑走/取消则丢弃（VoicePressAction）。
                val press = remember(context) { VoicePressAction(context, hasRecordPerm, recording, messages, typing, uiScope, listState, scope) }
                Box(
                    Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(WeDimens.radiusField))
                        .background(if (recording.value) weBtnDisabled else weBg)
                        .pointerInput(press) { detectTapGestures(onPress = { offset -> with(press) { onPress(offset) } }) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (recording.value) "松开 发送" else "按住 说话", style = WeTextStyle.rowTitle)
                }
            } else {
                // Grows with the text up to four lines, then scrolls inside the field.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    textStyle = WeTextStyle.rowTitle,
                    maxLines = 4,
                    modifier = Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(WeDimens.radiusField))
                        .background(weBg).padding(horizontal = 10.dp, vertical = 10.dp)
                        .semantics { contentDescription = "输入消息" },
                )
            }
            IconButton(onClick = { stickersOpen = !stickersOpen }) {
                Icon(Icons.Outlined.EmojiEmotions, contentDescription = "表情", tint = weIconDark)
            }
            // The send button shows only in text mode with non-blank input; sendText trims again
            // and returns on empty.
            if (!voiceMode && input.isNotBlank()) {
                Box(
                    Modifier.padding(end = 6.dp).clip(RoundedCornerShape(WeDimens.radiusField)).background(weGreen)
                        .clickable { sendText() }.padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text("发送", color = Color.White, style = WeTextStyle.rowTitle.copy(color = Color.White))
                }
            }
        }
        // 表情面板
        if (stickersOpen) {
            // Four fixed columns in a 200 dp panel; choosing a sticker sends it at once through
            // sendSticker.
            LazyVerticalGrid(
                GridCells.Fixed(4),
                Modifier.fillMaxWidth().height(200.dp).background(weCard).navigationBarsPadding(),
                contentPadding = PaddingValues(8.dp),
            ) {
                items(Sticker.all.size) { i -> Box(Modifier.padding(4.dp)) { StickerGridItem(Sticker.all, i, ::sendSticker) } }
            }
        } else {
            // With the panel closed this empty box keeps the card colour behind the navigation
            // bar.
            Box(Modifier.fillMaxWidth().background(weCard).navigationBarsPadding())
        }
    }
}

/**
 * Returns null for a missing file; BitmapFactory also returns null for one it cannot decode.
 */
private fun decodeAvatar(f: File): Bitmap? = if (f.exists()) BitmapFactory.decodeFile(f.path) else null

/** 引导脚本正在放（防止重进页面时再放一遍）。 */
@Volatile private var introPlaying = false

/**
 * 首次对话的引导脚本：每个账号只放一次（拿到脚本才算放过）。每步先停 thinkMs（她说时显示正在输入），
 * 文字与贴纸经 ChatSession.addLocal 发出；她的语音步骤经 SoulTts 合成，由 HerVoiceFileCallback 加入。
 */
private suspend fun playIntro(
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    typing: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    scope: CoroutineScope,
) {
    // A second call while a run is in progress returns at once; the finally block clears the flag
    // even on an early return or cancellation.
    if (introPlaying) return
    introPlaying = true
    try {
        val steps = ChatIntro.steps(context)
        // An empty script returns before markPlayed, so the intro is tried again on the next
        // entry.
        if (steps.isEmpty()) return
        ChatIntro.markPlayed(context)
        for (s in steps) {
            // Typing is shown only before her steps; my scripted steps just wait thinkMs.
            if (!s.fromMe) typing.value = true
            delay(s.thinkMs)
            val role = if (s.fromMe) "user" else "assistant"
            // Speech is synthesised only for her voice steps without a sticker; a sticker step
            // wins over voice.
            val file = if (s.voice && !s.fromMe && s.stickerId == null)
                suspendCoroutine<File?> { c -> SoulTts.speak(s.text, context) { c.resume(it) } } else null
            when {
                s.stickerId != null -> ChatSession.addLocal(role, "sticker", JSONObject().put("sticker_id", s.stickerId),
                    ChatMessage(s.fromMe, "", "现在", isSticker = true, stickerId = s.stickerId))
                // A voice step whose synthesis returned null falls through to the plain text
                // branch.
                file != null -> HerVoiceFileCallback(scope, messages, s.text, uiScope, listState)(file)
                else -> ChatSession.addLocal(role, "text", JSONObject().put("text", s.text), ChatMessage(s.fromMe, s.text, "现在"))
            }
            typing.value = false
            scrollBottom(uiScope, listState, messages)
            // The gap runs after typing is cleared, so the pause between steps shows no indicator.
            delay(s.gapMs)
        }
    } finally {
        introPlaying = false
    }
}
