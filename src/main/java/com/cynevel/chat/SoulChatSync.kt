/*
 * Keeps the local chat in ChatSession in step with a server chat over REST and one WebSocket,
 * storing a per-user sequence cursor and a migration flag in SharedPreferences. start() runs
 * bootstrap, which probes /state, opens the socket, and then either uploads local history once in
 * 200-item chunks and fetches the newest page, or pages through /sync from the stored cursor.
 * Network replies and socket frames are posted to the main looper, so ChatSession changes and
 * cursor writes happen there. The volatile startedToken and stopped flags gate reconnects: after
 * reset() or a start with a new token, pending retries and old socket callbacks do nothing. A
 * failed /state probe or a dropped socket schedules a new bootstrap after 5 seconds.
 */
package com.cynevel.chat

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cynevel.chat.ui.ChatMessage
import com.cynevel.chat.ui.ChatSession
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Серверная синхронизация чата.
 *
 *   • подключение WebSocket → live-доставка в [ChatSession]
 *   • восстановление разрыва через /v1/chat/sync?after_seq (курсор last_seq)
 *   • подгрузка истории /v1/chat/history (cursor-pagination)
 *   • отправка через POST /v1/chat/send (идемпотентно по client_msg_id)
 *   • one-time миграция локальной истории → /v1/chat/send-batch
 */
object SoulChatSync {
    private const val TAG = "SoulChatSync"

    /** The system property soulchat.gateway points the app at another gateway (this machine's stand-in). */
    val GATEWAY: String get() = System.getProperty("soulchat.gateway") ?: "https://gateway.example"
    /**
     * Both bases are getters, so each request reads the gateway property again.
     */
    private val API get() = "$GATEWAY/api"
    /**
     * Only the first "http" is replaced, so an https gateway becomes wss and an http one becomes
     * ws, with the socket path appended.
     */
    private val WS_URL get() = GATEWAY.replaceFirst("http", "ws") + "/api/v1/chat/ws"
    private const val PREF = "soul_chat_sync"

    /**
     * One client serves REST calls and the socket; the 25 s ping lets a dead socket end in
     * onFailure, which starts a retry.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Every asynchronous callback in this object hands its result back through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Token of the current session; connectWs, retry and the delayed bootstrap compare against it,
     * so chains started under another token stop.
     */
    @Volatile private var startedToken: String? = null
    /**
     * Set by reset() and cleared by start(); while true, no socket is opened and no retry is
     * scheduled.
     */
    @Volatile private var stopped = false
    /**
     * True while a syncNow paging loop runs; a second call during that time gets its done callback
     * at once and sends no request.
     */
    @Volatile private var syncing = false
    /**
     * Current socket; its callbacks compare against it by identity, so events from a replaced or
     * reset socket are ignored.
     */
    private var ws: WebSocket? = null

    /** Одна запись чата с сервера. */
    data class Item(
        val seq: Long,
        val clientMsgId: String,
        val role: String,
        val type: String,
        val payload: JSONObject,
        val epoch: Long
    )

    // ── URL ───────────────────────────────────────────────────────────────────
    fun absUrl(u: String?): String? {
        /**
         * Null or blank input gives null; absolute http(s) URLs pass through; anything else gets
         * the gateway prepended as is, e.g. "/m/a.jpg" becomes the gateway followed by "/m/a.jpg".
         */
        val s = u?.trim().orEmpty()
        if (s.isEmpty()) return null
        return if (s.startsWith("http://") || s.startsWith("https://")) s else "$GATEWAY$s"
    }

    // ── хранилище курсора (per-user) ──────────────────────────────────────────
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A uid above 0 wins, then the username, then "guest" when the username is blank.
     */
    private fun who(ctx: Context): String {
        val uid = SoulAccount.uid(ctx)
        return if (uid > 0) uid.toString()
        else SoulAccount.username(ctx).ifBlank { "guest" }
    }

    /**
     * Suffixes a pref name with the user, e.g. "last_seq_42" for uid 42, so each account keeps its
     * own cursor and migration flag in one file.
     */
    private fun key(ctx: Context, name: String) = "${name}_${who(ctx)}"

    /**
     * 0 when nothing is stored, so the first sync asks for everything after seq 0.
     */
    fun lastSeq(ctx: Context): Long = prefs(ctx).getLong(key(ctx, "last_seq"), 0L)

    /**
     * apply() writes to disk in the background, but lastSeq reads the new value at once from
     * memory.
     */
    private fun setLastSeq(ctx: Context, v: Long) =
        prefs(ctx).edit().putLong(key(ctx, "last_seq"), v).apply()

    private fun migrated(ctx: Context): Boolean =
        prefs(ctx).getBoolean(key(ctx, "migrated"), false)

    private fun setMigrated(ctx: Context) =
        prefs(ctx).edit().putBoolean(key(ctx, "migrated"), true).apply()

    // ── публичный API ─────────────────────────────────────────────────────────

    /** Подключается к серверу чата. Идемпотентен для того же токена. */
    fun start(ctx: Context) {
        // Without a token, nothing starts.
        val token = SoulAccount.token(ctx) ?: return
        // The same token with a live socket is a no-op; once a socket fails, ws is null and a
        // repeat call reconnects.
        if (token == startedToken && ws != null) return
        startedToken = token
        // Clearing stopped re-enables the socket and retries after an earlier reset().
        stopped = false
        // The application context is kept because callbacks hold it long after the caller may be
        // gone.
        bootstrap(ctx.applicationContext, token)
    }

    /** Полностью отключается. */
    fun reset() {
        // Clearing the token first makes any pending retry and any later connectWs return without
        // acting.
        startedToken = null
        stopped = true
        try { ws?.close(1000, "reset") } catch (_: Exception) {}
        // With ws null, the closing socket's callbacks fail the identity check and schedule no
        // retry.
        ws = null
    }

    /** Догоняет пропущенное с сервера от локального курсора. */
    fun syncNow(ctx: Context, done: (() -> Unit)? = null) {
        // Without a token, done runs immediately on the caller's thread.
        val token = SoulAccount.token(ctx) ?: run { done?.invoke(); return }
        syncNow(ctx.applicationContext, token, done)
    }

    /** Подгрузка более старых сообщений. [done] — true, если ещё есть страница. */
    fun loadOlder(ctx: Context, beforeSeq: Long, done: (Boolean) -> Unit) {
        // Without a token, done(false) is called synchronously.
        val token = SoulAccount.token(ctx) ?: run { done(false); return }
        val app = ctx.applicationContext
        // Asks for up to 50 items older than beforeSeq; a failed request reports no more pages.
        getJson(app, token, "/v1/chat/history?before_seq=$beforeSeq&limit=50") { json ->
            if (json == null) { done(false); return@getJson }
            val list = parseItems(json.optJSONArray("items") ?: JSONArray())
            // prepend = true places the older page ahead of what is already shown.
            if (list.isNotEmpty()) ChatSession.applyRemote(list, prepend = true)
            // A reply without has_more ends paging.
            done(json.optBoolean("has_more", false))
        }
    }

    /** Отправка через REST (идемпотентно по clientMsgId). */
    fun send(ctx: Context, role: String, type: String, payload: JSONObject,
             clientMsgId: String, turnId: String = "", onSeq: ((Long) -> Unit)? = null) {
        // Without a token, onSeq gets 0 on the caller's thread instead of through the main
        // handler.
        val token = SoulAccount.token(ctx) ?: run { onSeq?.invoke(0); return }
        // turn_id defaults to an empty string when the caller passes none.
        val body = JSONObject()
            .put("client_msg_id", clientMsgId)
            .put("role", role)
            .put("type", type)
            .put("payload", payload)
            .put("turn_id", turnId)
        val req = Request.Builder()
            .url("$API/v1/chat/send")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "send fail: ${e.message}")
                main.post { onSeq?.invoke(0) }
            }
            override fun onResponse(call: Call, response: Response) {
                var seq = 0L
                var ok = false
                try {
                    val s = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        ok = true
                        // A 2xx reply without a seq field still reports 0.
                        seq = JSONObject(s).optLong("seq", 0)
                    }
                } catch (_: Exception) {}
                // Any failure reports 0, so 0 means "no seq". On this path, as on onFailure, the
                // callback runs on main.
                main.post { onSeq?.invoke(if (ok) seq else 0L) }
            }
        })
    }

    /** Загружает файл и отдаёт публичный URL; при ошибке [onUrl] получает null. */
    fun upload(ctx: Context, kind: String, file: File, onUrl: (String?) -> Unit) {
        val token = SoulAccount.token(ctx) ?: run { onUrl(null); return }
        // A missing or zero-length file fails without any request.
        if (!file.exists() || file.length() <= 0) { onUrl(null); return }
        // Unknown kinds are sent as generic binary.
        val mime = when (kind) {
            "audio" -> "audio/mpeg"
            "image" -> "image/jpeg"
            "gif" -> "image/gif"
            "video" -> "video/mp4"
            else -> "application/octet-stream"
        }
        // The server receives the kind as a form field beside the file part, which carries the
        // local file name.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val req = Request.Builder()
            .url("$API/v1/chat/media")
            .addHeader("Authorization", "Bearer $token")
            .post(mp)
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "media upload fail: ${e.message}")
                main.post { onUrl(null) }
            }
            override fun onResponse(call: Call, response: Response) {
                var url: String? = null
                try {
                    val s = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // A missing url gives an empty string, which absUrl turns into null; a
                        // relative path is made absolute.
                        val path = JSONObject(s).optString("url", "")
                        url = absUrl(path)
                    }
                } catch (_: Exception) {}
                main.post { onUrl(url) }
            }
        })
    }

    // ── запуск ────────────────────────────────────────────────────────────────

    private fun bootstrap(ctx: Context, token: String) {
        // Only the success of /state matters; its content is not read. On failure, retry runs this
        // bootstrap again.
        getJson(ctx, token, "/v1/chat/state") { state ->
            if (state == null) { retry(ctx, token); return@getJson }
            // The socket opens before any history request, so live messages can arrive while the
            // catch-up runs.
            connectWs(ctx, token)
            // migrateLocal calls done even when a chunk fails; fetchRecent then still runs, but
            // the flag stays false and the next bootstrap migrates again.
            if (!migrated(ctx)) {
                // первый вход: переносим локальную историю и берём последнюю страницу
                migrateLocal(ctx, token) { fetchRecent(ctx, token, lastSeq(ctx)) {} }
            } else {
                // обычный вход — догоняем разрыв
                syncNow(ctx, token) {}
            }
        }
    }

    /** Загружает последние 50 сообщений. */
    private fun fetchRecent(ctx: Context, token: String, last: Long, done: () -> Unit) {
        // Fetches the newest page without a cursor, used right after migration.
        getJson(ctx, token, "/v1/chat/history?limit=50") { json ->
            if (json == null) { done(); return@getJson }
            val list = parseItems(json.optJSONArray("items") ?: JSONArray())
            if (list.isNotEmpty()) {
                ChatSession.applyRemote(list)
                // The cursor only moves forward: stored 120 and a page max of 95 keep 120.
                setLastSeq(ctx, maxOf(last, list.maxOf { it.seq }))
            }
            done()
        }
    }

    /** Постранично догоняет разрыв до has_more=false. */
    private fun syncNow(ctx: Context, token: String, done: (() -> Unit)?) {
        // A concurrent call returns at once without a second paging loop.
        if (syncing) { done?.invoke(); return }
        syncing = true
        // The cursor starts from the stored value and is advanced page by page below.
        var cursor = lastSeq(ctx)
        var pages = 0
        fun step() {
            // pages is tested before it is incremented, so at most 31 requests run (pages 0
            // through 30), up to 6200 items per call.
            if (pages++ > 30) { syncing = false; done?.invoke(); return }   // защита от зацикливания
            // Each page runs in the previous page's main-thread callback, so pages are requested
            // one after another.
            getJson(ctx, token, "/v1/chat/sync?after_seq=$cursor&limit=200") { json ->
                if (json == null) { syncing = false; done?.invoke(); return@getJson }
                val list = parseItems(json.optJSONArray("items") ?: JSONArray())
                if (list.isNotEmpty()) {
                    ChatSession.applyRemote(list)
                    // The cursor takes the seq of the list's last item, not its maximum.
                    cursor = list.last().seq
                    setLastSeq(ctx, cursor)
                } else {
                    // ни одного нового — сдвигаем курсор по last_seq, иначе зацикливание
                    val last = json.optLong("last_seq", cursor)
                    // The server's last_seq only moves the cursor forward and never lowers it.
                    if (last > cursor) { cursor = last; setLastSeq(ctx, cursor) }
                }
                // Paging continues only while the server reports has_more.
                if (json.optBoolean("has_more", false)) step()
                else { syncing = false; done?.invoke() }
            }
        }
        step()
    }

    /** Одноразово переносит локальную историю чата на сервер. */
    private fun migrateLocal(ctx: Context, token: String, done: () -> Unit) {
        // Works on a snapshot copy of the local messages.
        val msgs = ChatSession.messages.toList()
        // An empty history still sets the flag, so migration is not tried again.
        if (msgs.isEmpty()) { setMigrated(ctx); done(); return }

        val items = JSONArray()
        msgs.forEachIndexed { i, m ->
            // уже с сервера; ids bound by a migration that stopped go up again
            if (m.id?.startsWith("mig-") == false) return@forEachIndexed
            // legacyPayload converts the local flags into a server type and payload.
            val (type, payload) = legacyPayload(m)
            // The index counts every local message, including skipped ones, and a retry keeps the
            // id already bound. Example: the fourth message gives "mig-3-" plus the hex hash of
            // type|text|epoch.
            val clientMsgId = m.id ?: ("mig-$i-" + Integer.toHexString(
                ("$type|${m.text}|${m.epoch}").hashCode()))
            // fromMe maps to the user role; every other message is sent as assistant.
            items.put(JSONObject()
                .put("client_msg_id", clientMsgId)
                .put("role", if (m.fromMe) "user" else "assistant")
                .put("type", type)
                .put("payload", payload)
                .put("turn_id", ""))
        }
        // If every message was skipped, the flag is set with no request.
        if (items.length() == 0) { setMigrated(ctx); done(); return }

        // привязываем пустые id сразу, чтобы эхо сервера (seq_update) совпало
        val ids = (0 until items.length()).map { items.getJSONObject(it).getString("client_msg_id") }
        // The list follows the order of the items being sent, including ids the messages already
        // had.
        ChatSession.assignIdsForMissing(ids)

        // Starts at chunk 0, with the current cursor as the fallback last_seq.
        migrateLocalChunk(items, ctx, done, token, ChatSession, 0, lastSeq(ctx))
    }

    private fun migrateLocalChunk(
        items: JSONArray,
        ctx: Context,
        done: () -> Unit,
        token: String,
        session: ChatSession,
        start: Int,
        lastSeq: Long
    ) {
        // The flag and cursor are written only after every chunk has succeeded.
        if (start >= items.length()) {
            // все чанки загружены
            setMigrated(ctx); setLastSeq(ctx, lastSeq); done(); return
        }

        // Chunks of 200: 450 items go as 0–200, 200–400 and 400–450, and start reaches 450, which
        // ends the chain.
        val end = minOf(start + 200, items.length())
        val chunk = JSONArray()
        for (k in start until end) chunk.put(items.getJSONObject(k))
        val body = JSONObject().put("items", chunk)
        val req = Request.Builder()
            .url("$API/v1/chat/send-batch")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "migrate fail: ${e.message}")
                main.post { done() }
            }
            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response or bad JSON stops the chain as onFailure does.
                var chunkLastSeq = lastSeq
                var ok = false
                try {
                    val s = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        val json = JSONObject(s)
                        chunkLastSeq = json.optLong("last_seq", lastSeq)
                        val arr = json.optJSONArray("items") ?: JSONArray()
                        // clientMsgId -> seq (для последующей привязки)
                        val seqMap = HashMap<String, Long>()
                        for (k in 0 until arr.length()) {
                            val o = arr.getJSONObject(k)
                            // Keyed by client_msg_id; an entry without a seq maps to 0.
                            seqMap[o.optString("client_msg_id")] = o.optLong("seq", 0)
                        }
                        // The handler runs posts in order, so bindIds for this chunk runs before
                        // the next chunk is started.
                        main.post { session.bindIds(seqMap) }
                        ok = true
                    }
                } catch (_: Exception) {}
                // следующий чанк
                main.post { if (ok) migrateLocalChunk(items, ctx, done, token, session, end, chunkLastSeq) else done() }
            }
        })
    }

    private fun legacyPayload(m: ChatMessage): Pair<String, JSONObject> {
        // A zero or negative epoch is replaced by the current time.
        val epoch = if (m.epoch > 0) m.epoch else System.currentTimeMillis()
        // The first matching flag wins: a message marked both voice and image is sent as voice.
        // Image and gif are sent as placeholders with no media.
        return when {
            m.isVoice -> "voice" to JSONObject()
                .put("text", m.text).put("duration_sec", m.durationSec)
            m.isImage -> "image" to JSONObject()
                .put("text", "").put("placeholder", true)
            m.isSticker -> "sticker" to JSONObject()
                .put("sticker_id", m.stickerId ?: "")
            m.isGif -> "gif" to JSONObject()
                .put("placeholder", true)
            // A video keeps its URL only when it is non-blank; otherwise it is sent as a
            // placeholder.
            m.isVideo -> "video" to if (!m.videoUrl.isNullOrBlank())
                JSONObject().put("media_url", m.videoUrl) else JSONObject().put("placeholder", true)
            else -> "text" to JSONObject().put("text", m.text)
        }.let { (type, payload) -> type to payload.put("epoch", epoch) }
    }

    // ── WebSocket ─────────────────────────────────────────────────────────────

    private fun connectWs(ctx: Context, token: String) {
        // No socket is opened after reset() or for a token that is no longer current.
        if (stopped || token != startedToken) return
        // Closes any previous socket before replacing it.
        try { ws?.close(1000, "reconnect") } catch (_: Exception) {}
        // The token goes in the query string, URL-encoded, instead of in a header.
        val url = "$WS_URL?token=${URLEncoder.encode(token, "UTF-8")}"
        val req = Request.Builder().url(url).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = JSONObject(text)
                    when (msg.optString("type")) {
                        "new_message" -> {
                            // A frame without a usable item is dropped.
                            val item = parseItem(msg.optJSONObject("item")) ?: return
                            Log.d(TAG, "live seq=${item.seq} type=${item.type} role=${item.role}")
                            main.post {
                                ChatSession.applyRemote(listOf(item))
                                // As in fetchRecent, the live seq only moves the cursor forward.
                                setLastSeq(ctx, maxOf(lastSeq(ctx), item.seq))
                            }
                        }
                        "seq_update" -> {
                            val cmid = msg.optString("client_msg_id")
                            val seq = msg.optLong("seq", 0)
                            // A blank id or a non-positive seq leaves nothing to bind.
                            if (cmid.isNotBlank() && seq > 0) {
                                main.post {
                                    ChatSession.bindIds(mapOf(cmid to seq))
                                    setLastSeq(ctx, maxOf(lastSeq(ctx), seq))
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.d(TAG, "ws fail: ${t.message}")
                // Clearing ws lets start() with the same token reconnect. The end of an older
                // socket leaves the live one alone.
                main.post { if (ws === webSocket) { ws = null; retry(ctx, token) } }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so the handshake completes.
                webSocket.close(1000, null)
                main.post { if (ws === webSocket) { ws = null; retry(ctx, token) } }
            }
        })
    }

    private fun retry(ctx: Context, token: String) {
        // The check runs now and again when the delayed task fires, because reset() or a new token
        // may come in between.
        if (stopped || token != startedToken) return
        // Fixed 5 s delay, no backoff. The bootstrap reopens the socket and catches up on missed
        // messages.
        main.postDelayed({ if (!stopped && token == startedToken) bootstrap(ctx, token) }, 5000)
    }

    // ── разбор ────────────────────────────────────────────────────────────────

    private fun parseItems(arr: JSONArray): List<Item> {
        // Items that parseItem rejects are dropped, so the result can be shorter than the array.
        if (arr.length() == 0) return emptyList()
        val out = ArrayList<Item>(arr.length())
        for (i in 0 until arr.length()) {
            parseItem(arr.optJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    fun parseItem(o: JSONObject?): Item? {
        // Items without a client_msg_id are rejected. Missing fields default to seq 0, the
        // assistant role and the text type.
        if (o == null) return null
        val clientMsgId = o.optString("client_msg_id")
        if (clientMsgId.isBlank()) return null
        val p = o.optJSONObject("payload") ?: JSONObject()
        // A positive payload epoch wins; otherwise created_at is parsed.
        val epoch = if (p.optLong("epoch", 0) > 0) p.optLong("epoch", 0)
            else parseIso(o.optString("created_at"))
        return Item(
            seq = o.optLong("seq", 0),
            clientMsgId = clientMsgId,
            role = o.optString("role", "assistant"),
            type = o.optString("type", "text"),
            payload = p,
            epoch = epoch
        )
    }

    private fun parseIso(s: String): Long {
        // A blank timestamp falls back to the current time.
        if (s.isBlank()) return System.currentTimeMillis()
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are read as UTC, which drops fractions and zone
            // suffixes; shorter strings throw and fall back to the current time.
            fmt.parse(s.substring(0, 19))?.time ?: System.currentTimeMillis()
        } catch (_: Exception) { System.currentTimeMillis() }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private fun getJson(ctx: Context, token: String, path: String, cb: (JSONObject?) -> Unit) {
        // Adds the bearer token and resolves the path against the API base.
        val req = Request.Builder()
            .url("$API$path")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "GET $path fail: ${e.message}")
                main.post { cb(null) }
            }
            override fun onResponse(call: Call, response: Response) {
                var json: JSONObject? = null
                try {
                    val s = response.body?.string().orEmpty()
                    // The body is read in every case, but only a 2xx reply is parsed; a non-2xx
                    // reply or bad JSON gives null.
                    if (response.isSuccessful) json = JSONObject(s)
                } catch (_: Exception) {}
                if (!response.isSuccessful) Log.w(TAG, "GET $path -> " + response.code)
                // The callback runs on the main thread, with null for every failure.
                main.post { cb(json) }
            }
        })
    }
}
