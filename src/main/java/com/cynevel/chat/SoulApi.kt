package com.cynevel.chat

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 网关的业务接口（$GATEWAY/api/v1/...）：聊天回复、引导脚本、主动消息、媒体、各页面数据。 */
object SoulApi {
    /** 网关返回非 2xx：code 为 HTTP 状态，message 为服务端的 message 字段（没有时为空）。 */
    class ApiException(val code: Int, message: String) : IOException(message)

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
            val b = Request.Builder().url("${SoulChatSync.GATEWAY}/api$path")
            SoulAccount.token(ctx)?.let { b.addHeader("Authorization", "Bearer $it") }
            b.method(method, body?.toString()?.toRequestBody(JSON)
                ?: if (method == "GET") null else "{}".toRequestBody(JSON))
            http.newCall(b.build()).execute().use { r ->
                val s = r.body?.string().orEmpty()
                val json = runCatching { JSONObject(s) }.getOrDefault(JSONObject())
                if (!r.isSuccessful) throw ApiException(r.code, json.optString("message"))
                json
            }
        }

    // ── 聊天（回复、引导、主动消息、媒体） ──

    // ── 页面数据 ──

    // ── 回忆与收藏 ──
}
