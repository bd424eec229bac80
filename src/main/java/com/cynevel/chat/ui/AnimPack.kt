/*
 * Fetches the call avatar's clip index and clip files from the gateway and stores the files under
 * filesDir/anim. All network and disk work runs on one single-thread executor. Results are posted
 * to main, and alias and the two index flags are written only there.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import com.cynevel.chat.SoulChatSync
import java.io.File
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONObject

/**
 * 通话形象的动画包:动画索引与各段动画(视频、待机图)按名字从网关下载,存到 filesDir/anim/<名字>。
 *
 * 索引 GET /api/v1/anim/index → {"alias": {名字: 动画名}, "clips": [动画名...]};
 * 动画 GET /api/v1/anim/clip/<名字> → 字节。下载在一条后台线程上按请求顺序逐个进行,
 * 回调按同样顺序回到主线程。
 */
object AnimPack {
    private const val TAG = "AnimPack"
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var alias: Map<String, String> = emptyMap()
    private var indexLoading = false
    private var indexLoaded = false

    private fun dir(ctx: Context) = File(ctx.filesDir, "anim")

    /** 取一次动画索引(已取到或正在取则不再取);取到后 resolve 按它把名字映射到动画。 */
    fun loadIndex(ctx: Context) {
        // A failed fetch clears indexLoading without setting indexLoaded, so the next call tries
        // again. A body that fetches but does not parse still marks the index loaded, with an
        // empty alias map.
        if (indexLoaded || indexLoading) return
        indexLoading = true
        val app = ctx.applicationContext
        worker.execute {
            val body = fetch(app, "/api/v1/anim/index")
            val map = HashMap<String, String>()
            body?.let { b ->
                val a = runCatching { JSONObject(String(b)).optJSONObject("alias") }.getOrNull()
                a?.keys()?.forEach { k -> map[k] = a.getString(k) }
            }
            main.post {
                indexLoading = false
                if (body != null) { alias = map; indexLoaded = true }
            }
        }
    }

    /** 名字 → 动画名:索引里有别名用别名,否则就是名字本身。 */
    fun resolve(name: String): String = alias[name] ?: name

    /** 已下载的动画文件,没有时 null。 */
    fun cached(ctx: Context, name: String): File? =
        File(dir(ctx), name).takeIf { it.isFile && it.length() > 0 }

    /** 确保动画已在本地:没有则下载;cb 在主线程收到文件,失败时 null。 */
    fun ensure(ctx: Context, name: String, cb: (File?) -> Unit) {
        val app = ctx.applicationContext
        worker.execute {
            // A cached file skips the network. Requests for the same name run one after another on
            // the worker, so a later request finds the file the first one wrote.
            val f = cached(app, name) ?: fetch(app, "/api/v1/anim/clip/" + Uri.encode(name))?.let { b ->
                // 先写临时文件再改名,下载一半的文件不会被当成已缓存。
                val d = dir(app).apply { mkdirs() }
                val tmp = File(d, "$name.part")
                tmp.writeBytes(b)
                // If the rename fails the result is null, and the .part file stays behind to be
                // overwritten by the next attempt.
                File(d, name).takeIf { tmp.renameTo(it) }
            }
            main.post { cb(f) }
        }
    }

    /**
     * Any thrown exception and any non-2xx status become null, with a log line.
     */
    private fun fetch(ctx: Context, path: String): ByteArray? = try {
        val b = Request.Builder().url(SoulChatSync.GATEWAY + path)
        SoulAccount.token(ctx)?.let { b.addHeader("Authorization", "Bearer $it") }
        SoulApi.http.newCall(b.build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else { Log.w(TAG, "$path -> ${r.code}"); null }
        }
    } catch (e: Exception) {
        Log.w(TAG, "$path 失败: ${e.message}"); null
    }
}
