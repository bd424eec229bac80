/*
 * Wraps the gateway's JSON endpoints behind one OkHttp client. call builds an authorized request,
 * runs it on the IO dispatcher, and returns the parsed body or throws ApiException; most page
 * methods just map that JSON into small holders. Chat replies and proactive messages run on a
 * private main-thread scope so their callbacks land on the UI thread. reply sends the recent turns
 * cached in history, which rebuildHistory has to refresh when the message list changes.
 * downloadMedia bypasses call and writes raw bytes to the cache directory through OkHttp's async
 * queue.
 */
package com.cynevel.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cynevel.chat.ui.ChatIntro
import com.cynevel.chat.ui.ChatMessage
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 网关的业务接口（$GATEWAY/api/v1/...）：聊天回复、引导脚本、主动消息、媒体、各页面数据。 */
object SoulApi {
    /** 网关返回非 2xx：code 为 HTTP 状态，message 为服务端的 message 字段（没有时为空）。 */
    class ApiException(val code: Int, message: String) : IOException(message)

    /**
     * SoulTts and AnimPack share this client, so these timeouts apply to their requests too.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private var appCtx: Context? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /** 带登录 token 的请求；非 2xx 抛 [ApiException]。挂起并在 IO 线程执行。 */
    internal suspend fun call(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // path starts with "/v1/", so the final URL is GATEWAY + "/api/v1/...".
            val b = Request.Builder().url("${SoulChatSync.GATEWAY}/api$path")
            SoulAccount.token(ctx)?.let { b.addHeader("Authorization", "Bearer $it") }
            // Only GET sends no body. Other methods without a body send "{}", because OkHttp
            // rejects a null body for POST and PUT.
            b.method(method, body?.toString()?.toRequestBody(JSON)
                ?: if (method == "GET") null else "{}".toRequestBody(JSON))
            http.newCall(b.build()).execute().use { r ->
                val s = r.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object. Errors then still carry the
                // status code with a blank message, and opt* getters return their defaults.
                val json = runCatching { JSONObject(s) }.getOrDefault(JSONObject())
                // The body is parsed before this check so the server's message field can go into
                // the exception.
                if (!r.isSuccessful) throw ApiException(r.code, json.optString("message"))
                json
            }
        }

    // ── 聊天（回复、引导、主动消息、媒体） ──

    /** 她不回答这句时服务端给的拒绝：reason 为原因代码，text 为她说的话（可为空）。 */
    class RefuseItem(val reason: String, val text: String)

    /** 一条主动消息：item 为服务端已写进聊天记录的消息；否则按 kind（text/image/gif/audio/video）用 text 或 mediaUrl。 */
    class Push(val item: SoulChatSync.Item?, val kind: String, val text: String?, val mediaUrl: String?, val durationSec: Int)

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Main puts
     * callbacks on the UI thread, while call itself switches to IO.
     */
    private val chatScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 回复请求带上的最近对话（role, text），消息列表变化时由 [rebuildHistory] 重算。 */
    @Volatile private var history: List<Pair<String, String>> = emptyList()

    /** 保留最近 20 条有文字的消息，作为回复的上下文。 */
    fun rebuildHistory(messages: List<ChatMessage>) {
        /**
         * Blank messages are dropped before the last 20 are taken, so the window counts only text
         * turns. fromMe maps to role "user" and everything else to "assistant".
         */
        history = messages.filter { it.text.isNotBlank() }.takeLast(20)
            .map { (if (it.fromMe) "user" else "assistant") to it.text }
    }

    /**
     * 请她回复 [text]（POST /v1/chat/reply {text, turn_id, history}）。回调都在主线程：
     * onReply 收到回复（一行一个气泡，见 addHerReply），onRefuse 收到拒绝，
     * onFail 收到服务端的 message（如余额不足），网络失败时为 ""。
     */
    fun reply(ctx: Context, text: String, turnId: String, onReply: (String) -> Unit, onFail: (String) -> Unit, onRefuse: (RefuseItem) -> Unit) {
        val arr = JSONArray()
        // history is read once here on the caller's thread. Because the field is volatile, the
        // request uses whichever list rebuildHistory published last.
        for ((role, t) in history) arr.put(JSONObject().put("role", role).put("text", t))
        val body = JSONObject().put("text", text).put("turn_id", turnId).put("history", arr)
        chatScope.launch {
            // ApiException is caught before IOException because it extends IOException. With the
            // order reversed, every server error would reach the network branch with an empty
            // message.
            val r = try {
                call(ctx, "POST", "/v1/chat/reply", body)
            } catch (e: ApiException) {
                onFail(e.message.orEmpty()); return@launch
            } catch (e: IOException) {
                onFail(""); return@launch
            }
            // A refuse object takes precedence over reply. When neither is present, onReply
            // receives "".
            val refuse = r.optJSONObject("refuse")
            if (refuse != null) onRefuse(RefuseItem(refuse.optString("reason"), refuse.optString("text")))
            else onReply(r.optString("reply"))
        }
    }

    /** 首次对话的引导脚本（GET /v1/chat/intro）；请求失败或没有 steps 时为 null。 */
    suspend fun introScript(ctx: Context): List<ChatIntro.Step>? {
        // Any IOException, including a non-2xx ApiException, gives null, as does a reply that has
        // no steps array.
        val arr = try {
            call(ctx, "GET", "/v1/chat/intro").optJSONArray("steps")
        } catch (e: IOException) {
            null
        } ?: return null
        // Entries that are not objects are skipped. Missing timings default to 1200 ms of thinking
        // and a 900 ms gap, and a blank sticker_id becomes null.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { j ->
            ChatIntro.Step(j.optBoolean("from_me", false), j.optString("text"),
                j.optString("sticker_id").ifBlank { null }, j.optBoolean("voice", false),
                j.optLong("think_ms", 1_200), j.optLong("gap_ms", 900))
        }
    }

    /** 问她有没有想主动说的（POST /v1/chat/proactive）；没有或失败时 [cb] 收到 null。[cb] 在主线程。 */
    fun proactiveChat(ctx: Context, cb: (Push?) -> Unit) {
        chatScope.launch {
            // A failed request, a blank kind and the kind "none" all give cb(null).
            val r = try { call(ctx, "POST", "/v1/chat/proactive") } catch (e: IOException) { null }
            val kind = r?.optString("kind").orEmpty()
            if (r == null || kind.isBlank() || kind == "none") { cb(null); return@launch }
            // item is passed when it parses. text and media_url are passed as well, so the message
            // can be built from kind when item is null.
            cb(Push(SoulChatSync.parseItem(r.optJSONObject("item")), kind, r.optString("text").ifBlank { null },
                SoulChatSync.absUrl(r.optString("media_url")), r.optInt("duration_sec")))
        }
    }

    /** 下载网关上的媒体（相对路径按 GATEWAY 补全）到缓存文件；[cb] 在主线程，失败时为 null。 */
    fun downloadMedia(ctx: Context, url: String, cb: (File?) -> Unit) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        // When absUrl gives null, cb(null) runs at once on the caller's thread rather than being
        // posted to main.
        val abs = SoulChatSync.absUrl(url) ?: return cb(null)
        val b = Request.Builder().url(abs)
        SoulAccount.token(app)?.let { b.addHeader("Authorization", "Bearer $it") }
        // enqueue runs on OkHttp's own threads, so both outcomes are posted back through the main
        // Handler.
        http.newCall(b.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post { cb(null) } }
            override fun onResponse(call: Call, response: Response) {
                // 缓存文件名沿用 URL 最后一段（带扩展名），前面加时间戳避免重名
                val file = response.use { r ->
                    if (!r.isSuccessful) return@use null
                    runCatching {
                        // The query is cut off the last path segment. For example,
                        // ".../clip.mp4?t=1" gives "media_<nanoTime>_clip.mp4". A write error
                        // becomes null.
                        File(app.cacheDir, "media_${System.nanoTime()}_" + abs.substringAfterLast('/').substringBefore('?'))
                            .also { it.writeBytes(r.body!!.bytes()) }
                    }.getOrNull()
                }
                main.post { cb(file) }
            }
        })
    }

    // ── 页面数据 ──
    class RechargePack(val id: String, val title: String, val price: String)
    class Wallet(val balance: Int, val packs: List<RechargePack>)

    /** 余额（分钟）与充值套餐。 */
    suspend fun wallet(ctx: Context): Wallet {
        val j = call(ctx, "GET", "/v1/billing/wallet")
        /**
         * pageObjects returns an empty list when "packages" is missing.
         */
        return Wallet(j.optInt("balance"), pageObjects(j, "packages").map {
            RechargePack(it.optString("id"), it.optString("title"), it.optString("price")) })
    }

    /** 下单买一个套餐；返回是否已支付（网关的计费替身总是答未支付）。 */
    suspend fun buy(ctx: Context, packId: String): Boolean =
        call(ctx, "POST", "/v1/billing/order", JSONObject().put("package_id", packId)).optBoolean("paid")

    /** 她的一条朋友圈；image 为完整地址，没有图为 null；time 为毫秒。 */
    class Moment(val text: String, val image: String?, val time: Long)

    suspend fun moments(ctx: Context): List<Moment> = pageObjects(call(ctx, "GET", "/v1/moments"), "items").map {
        Moment(it.optString("text"), SoulChatSync.absUrl(it.optString("image")), it.optLong("time"))
    }

    class Garden(val level: Int, val water: Int)

    /** 花园；[water] 为 true 时先浇一次水。 */
    suspend fun garden(ctx: Context, water: Boolean = false): Garden {
        /**
         * Watering is a POST whose reply has the same level and water fields as the GET, so one
         * parse serves both.
         */
        val j = if (water) call(ctx, "POST", "/v1/garden/water") else call(ctx, "GET", "/v1/garden")
        return Garden(j.optInt("level"), j.optInt("water"))
    }

    class VoiceOption(val id: String, val name: String)

    /** 她可用的音色。 */
    suspend fun voices(ctx: Context): List<VoiceOption> =
        pageObjects(call(ctx, "GET", "/v1/voices"), "voices").map { VoiceOption(it.optString("id"), it.optString("name")) }

    /** 她的真人照片（完整地址）。 */
    suspend fun realFacePhotos(ctx: Context): List<String> {
        val a = call(ctx, "GET", "/v1/realface").optJSONArray("photos")
        // URLs that absUrl maps to null are dropped, and a missing photos array gives an empty
        // list.
        return (0 until (a?.length() ?: 0)).mapNotNull { SoulChatSync.absUrl(a!!.getString(it)) }
    }

    /** 账号资料：gender, ai_gender, my_name, her_name。 */
    suspend fun profile(ctx: Context): JSONObject = call(ctx, "GET", "/v1/profile")

    private fun pageObjects(j: JSONObject, key: String): List<JSONObject> {
        val a = j.optJSONArray(key)
        // getJSONObject throws JSONException on a non-object entry, which fails the whole call
        // instead of skipping that entry.
        return (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    }

    // ── 回忆与收藏 ──

    /** 聊天记录的回忆分类：完整度视图只列这些；TA 的回忆另附「我的」库里的这些分类。 */
    val CHAT_LOG_CATS = listOf("我说的", "她说的")

    /** 一个回忆分类：store 为所在的库（me / ta / log）。 */
    class MemoryCat(val store: String, val name: String, val items: List<String>)

    /** 收藏的一段聊天：ts 为它的时刻，preview 为第一句。 */
    class CollectEntry(val ts: Long, val preview: String, val count: Int)

    /** 各库的条数 {me, ta, log}。 */
    suspend fun memoryCounts(ctx: Context): JSONObject = call(ctx, "GET", "/v1/memory")

    /** 回忆列表：有 extraLogDirs 时为聊天记录库里的这些分类；否则为 side 的分类，再附「我的」库里的 extraMeDirs。 */
    suspend fun memory(ctx: Context, side: String, extraLogDirs: List<String>?, extraMeDirs: List<String>?): List<MemoryCat> =
        if (extraLogDirs != null) memoryStore(ctx, "log", extraLogDirs)
        else memoryStore(ctx, side, null) + (extraMeDirs?.let { memoryStore(ctx, "me", it) } ?: emptyList())

    private suspend fun memoryStore(ctx: Context, store: String, names: List<String>?): List<MemoryCat> {
        // Names are joined with commas and URL-encoded as one query value; CHAT_LOG_CATS, for
        // example, becomes one encoded "我说的,她说的". Null names add no query.
        val q = names?.let { "?names=" + URLEncoder.encode(it.joinToString(","), "UTF-8") }.orEmpty()
        // A reply without cats gives an empty list, but a category without items throws
        // JSONException.
        val cats = call(ctx, "GET", "/v1/memory/$store$q").optJSONArray("cats") ?: return emptyList()
        return (0 until cats.length()).map { i ->
            val c = cats.getJSONObject(i)
            val items = c.getJSONArray("items")
            MemoryCat(c.optString("store"), c.optString("name"), (0 until items.length()).map { items.getString(it) })
        }
    }

    suspend fun saveMemory(ctx: Context, cat: MemoryCat, idx: Int, text: String) {
        // The category's own store picks the endpoint, not the side being viewed, so items from
        // the extra "me" categories are saved to the me store.
        call(ctx, "PUT", "/v1/memory/${cat.store}", JSONObject().put("cat", cat.name).put("idx", idx).put("text", text))
    }

    suspend fun collection(ctx: Context): List<CollectEntry> = pageObjects(call(ctx, "GET", "/v1/collect"), "items")
        .map { CollectEntry(it.optLong("ts"), it.optString("preview"), it.optInt("count")) }

    /** 收藏的一段：ts 前后的聊天记录。 */
    suspend fun segment(ctx: Context, ts: Long): List<SoulChatSync.Item> {
        val arr = call(ctx, "GET", "/v1/collect/$ts").optJSONArray("items") ?: return emptyList()
        // Entries for which parseItem returns null are dropped.
        return (0 until arr.length()).mapNotNull { SoulChatSync.parseItem(arr.optJSONObject(it)) }
    }
}
