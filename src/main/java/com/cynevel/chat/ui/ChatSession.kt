/*
 * Keeps one chat message list for the whole process, backed by local storage and a sync service.
 * start loads the cached messages, then a coroutine watches snapshots of the list and writes each
 * changed copy on the IO dispatcher unless savingPaused is set. Logout and account switch clear
 * the list and set that flag around the reload. Outgoing messages are added to the list first,
 * then uploaded if they have media, then sent; the returned seq is written back by id through
 * markSent. Remote items are merged by client id in applyRemote.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cynevel.chat.SoulApi
import com.cynevel.chat.SoulChatSync
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 进程级的聊天会话：消息列表在应用整个生命周期里保持。
 */
object ChatSession {
    /**
     * 整个应用生命周期的消息列表。
     */
    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    // 写库/上传/发送用的 Application scope（页面销毁不影响协程）。
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // start / reloadForAccount 时记下的 applicationContext。
    private var appCtx: Context? = null

    /**
     * Nothing resets this flag, so a second start in the same process does nothing;
     * reloadForAccount is the way back in after an account change.
     */
    private var started = false

    /**
     * 登出/切号期间置 true，暂停把消息写入本地存储。
     */
    @Volatile internal var savingPaused = false

    /**
     * 应用级一次性启动：初始化 SoulApi，加载本地缓存的消息，启动同步。
     * ctx 取 applicationContext 避免泄漏 Activity；幂等，多次调用只跑第一次。
     */
    fun start(ctx: Context) {
        if (started) return
        // The flag is set before any work, so a failed init or load is not retried by a later
        // call.
        started = true
        val app = ctx.applicationContext
        appCtx = app
        // An init failure is swallowed, so loading the cache and starting sync still go ahead.
        runCatching { SoulApi.init(app) }
        // 内存列表为空时先读本地缓存。
        if (messages.isEmpty()) {
            runCatching { messages.addAll(ChatStore.load(app)) }
        }
        // The collector runs for as long as the scope lives. Each emission is a copy of the list
        // taken on the main thread, so the IO save never reads the live list.
        scope.launch {
            // 消息列表变化时写入本地存储，暂停期间跳过。
            snapshotFlow { messages.toList() }.collect { list ->
                if (!savingPaused) {
                    // The flag is checked when a list arrives. Lists emitted while saving is
                    // paused are dropped, not queued.
                    withContext(Dispatchers.IO) { runCatching { ChatStore.save(app, list) } }
                }
            }
        }
        runCatching { SoulChatSync.start(app) }
    }

    /**
     * 退出登录：暂停保存，清空内存中的消息并重置同步状态。
     */
    fun pauseForLogout() {
        // The flag is set before clearing so the empty list is not saved over the stored messages.
        savingPaused = true
        messages.clear()
        SoulChatSync.reset()
    }

    /**
     * 账号切换：清空消息列表，从本地存储重新加载，再重新启动同步。
     */
    fun reloadForAccount(ctx: Context) {
        // 本进程的会话还没启动（第一次登录）：直接启动，之后进聊天页不再启动第二次。
        if (!started) { savingPaused = false; return start(ctx) }
        val app = ctx.applicationContext
        appCtx = app
        // Sync is reset at once, but the reload and the restart of sync wait until the launched
        // coroutine runs.
        SoulChatSync.reset()
        scope.launch {
            // Pausing again here keeps the cleared list and the half-loaded list from being
            // written into the new account's store.
            savingPaused = true
            messages.clear()
            runCatching {
                messages.addAll(withContext(Dispatchers.IO) { ChatStore.load(app) })
            }
            savingPaused = false
            runCatching { SoulChatSync.start(app) }
        }
    }

    /**
     * A UUID has 36 characters; without dashes it has 32 hex digits, and 24 of those after "c"
     * give a 25-character id.
     */
    fun newClientId(): String =
        "c" + UUID.randomUUID().toString().replace("-", "").take(24)

    /**
     * 把新消息加入 [messages] 并发往服务端。[msg].id 为空时由 [newClientId] 生成。
     * 有媒体文件时先上传，再带上 media_url 发送。
     */
    fun addLocal(
        role: String,
        type: String,
        payload: JSONObject,
        msg: ChatMessage,
        mediaFile: File? = null,
        mediaKind: String? = null,
        turnId: String = "",
    ) {
        // An epoch of 0 or below is replaced by now. A payload that already has an epoch keeps it,
        // even if it differs from the one stored in the list.
        val epoch = if (msg.epoch > 0) msg.epoch else System.currentTimeMillis()
        if (!payload.has("epoch")) payload.put("epoch", epoch)
        val id = msg.id ?: newClientId()
        messages.add(msg.copy(epoch = epoch, id = id))
        // remember history
        runCatching { SoulApi.rebuildHistory(messages.toList()) }
        // Without a context from start, the message stays in the list but is never sent.
        val app = appCtx ?: return

        if (mediaFile != null && mediaKind != null) {
            // If the upload fails (url is null), the message is still sent, just without
            // media_url.
            SoulChatSync.upload(app, mediaKind, mediaFile) { url ->
                if (url != null) runCatching { payload.put("media_url", url) }
                SoulChatSync.send(app, role, type, payload, id, turnId) { seq ->
                    if (seq > 0) markSent(id, seq)
                }
            }
        } else {
            SoulChatSync.send(app, role, type, payload, id, turnId) { seq ->
                if (seq > 0) markSent(id, seq)
            }
        }
    }

    /**
     * 重发已在列表里的消息，沿用原 clientMsgId。
     */
    fun sendExisting(
        clientMsgId: String,
        role: String,
        type: String,
        payload: JSONObject,
        mediaFile: File? = null,
        mediaKind: String? = null,
        turnId: String = "",
    ) {
        // Unlike addLocal, this neither adds nor changes list entries; the epoch comes from the
        // first message with this id, or now if none matches.
        val app = appCtx ?: return
        if (!payload.has("epoch")) {
            payload.put("epoch", messages.firstOrNull { it.id == clientMsgId }?.epoch
                ?: System.currentTimeMillis())
        }
        if (mediaFile != null && mediaKind != null) {
            SoulChatSync.upload(app, mediaKind, mediaFile) { url ->
                if (url != null) runCatching { payload.put("media_url", url) }
                SoulChatSync.send(app, role, type, payload, clientMsgId, turnId) { seq ->
                    if (seq > 0) markSent(clientMsgId, seq)
                }
            }
        } else {
            SoulChatSync.send(app, role, type, payload, clientMsgId, turnId) { seq ->
                if (seq > 0) markSent(clientMsgId, seq)
            }
        }
    }

    /** 服务端确认后更新对应消息的 seq；找不到 id 时不做任何事。 */
    fun markSent(clientMsgId: String, seq: Long) {
        // Only the first message with this id is updated; seq values of 0 or below never reach
        // here from the send callbacks.
        val i = messages.indexOfFirst { it.id == clientMsgId }
        if (i >= 0) {
            val m = messages[i]
            if (m.seq != seq) messages[i] = m.copy(seq = seq)
        }
    }

    /**
     * 给列表里 id==null 的消息按顺序填入 [ids]。
     */
    fun assignIdsForMissing(ids: List<String>) {
        // Ids are handed out in list order. For example, ids [null, "a", null, null] with ["x",
        // "y"] become [x, a, y, null]; any extra ids are ignored.
        var k = 0
        for (i in messages.indices) {
            if (messages[i].id == null) {
                if (k >= ids.size) break
                messages[i] = messages[i].copy(id = ids[k])
                k++
            }
        }
    }

    /**
     * 按 clientMsgId 更新服务端分配的 seq。
     */
    fun bindIds(assigned: Map<String, Long>) {
        if (assigned.isEmpty()) return
        for (i in messages.indices) {
            // Unlike markSent, every message with a matching id gets the seq, not just the first
            // one.
            val id = messages[i].id ?: continue
            val seq = assigned[id] ?: continue
            val m = messages[i]
            if (m.seq != seq) messages[i] = m.copy(seq = seq)
        }
    }

    /**
     * 合并服务端消息，按 client_msg_id 归并：
     * - 本地已有：只更新 seq。
     * - 本地没有：转换后追加到末尾，或 [prepend] 时插到开头。
     */
    fun applyRemote(items: List<SoulChatSync.Item>, prepend: Boolean = false) {
        if (items.isEmpty()) return
        val toAppend = ArrayList<ChatMessage>(items.size)
        for (item in items) {
            // Only the current list is searched, not toAppend, so two new items with the same id
            // in one batch are both added.
            val i = messages.indexOfFirst { m -> m.id == item.clientMsgId }
            if (i >= 0) {
                val m = messages[i]
                if (m.seq != item.seq) messages[i] = m.copy(seq = item.seq)
            } else {
                toAppend.add(itemToMessage(item))
            }
        }
        if (toAppend.isEmpty()) return
        // With prepend, the whole batch is inserted at index 0 as a block, keeping its order.
        if (prepend) messages.addAll(0, toAppend) else messages.addAll(toAppend)

        runCatching { SoulApi.rebuildHistory(messages.toList()) }
    }

    private fun itemToMessage(item: SoulChatSync.Item): ChatMessage {
        val p = item.payload
        val text = p.optString("text")
        val epoch = if (item.epoch > 0L) item.epoch else System.currentTimeMillis()
        // The time is formatted as hours and minutes in the device's default time zone.
        val time = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(epoch))
        val isUser = item.role == "user"
        // media_url is tried first, then url. A null result from absUrl counts as no media in the
        // placeholder check.
        val media = SoulChatSync.absUrl(p.optString("media_url").ifBlank { p.optString("url") })
        // Both key spellings are read; if neither is present, the duration is 0.
        val dur = p.optInt("duration_sec", p.optInt("durationSec", 0))
        val stickerId = p.optString("sticker_id").ifBlank { p.optString("stickerId") }
        val clientId = item.clientMsgId
        val seq = item.seq
        // A placeholder without media shows a bracket label for image, gif or video; any other
        // type keeps its text.
        if (media == null && p.optBoolean("placeholder", false)) {
            return ChatMessage(
                fromMe = isUser,
                text = when (item.type) {
                    "image" -> "[图片]"
                    "gif" -> "[动图]"
                    "video" -> "[视频]"
                    else -> text
                },
                time = time, id = clientId, seq = seq, epoch = epoch,
            )
        }
        // Unknown types become plain text messages; stickers always get empty text.
        return when (item.type) {
            "image" -> ChatMessage(fromMe = isUser, text = text, time = time, isImage = true, imageUrl = media, id = clientId, seq = seq, epoch = epoch)
            "gif" -> ChatMessage(fromMe = isUser, text = text, time = time, isGif = true, gifUrl = media, id = clientId, seq = seq, epoch = epoch)
            "video" -> ChatMessage(fromMe = isUser, text = text, time = time, isVideo = true, videoUrl = media, id = clientId, seq = seq, epoch = epoch)
            "voice" -> ChatMessage(fromMe = isUser, text = text, time = time, isVoice = true, durationSec = dur, audioUrl = media, id = clientId, seq = seq, epoch = epoch)
            "sticker" -> ChatMessage(fromMe = isUser, text = "", time = time, isSticker = true, stickerId = stickerId, id = clientId, seq = seq, epoch = epoch)
            else -> ChatMessage(fromMe = isUser, text = text, time = time, id = clientId, seq = seq, epoch = epoch)
        }
    }

    /**
     * Only reloadForAccount clears this flag again.
     */
    fun pauseSaving() {
        savingPaused = true
    }
}
