/*
 * Asks the gateway to speak one line of text with the stored voice id and returns the audio as a
 * cache file. The request runs on the shared OkHttp client's async queue. Success and every
 * failure path are posted to the main thread, and null stands for any failure.
 */
package com.cynevel.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** 她的语音合成：POST $GATEWAY/api/v1/tts {text, voice}，返回的音频存进缓存文件。 */
object SoulTts {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val main = Handler(Looper.getMainLooper())

    /** 合成 [text]，用 SoulVoicePref 里她的音色；[cb] 在主线程收到音频文件，失败时为 null。 */
    fun speak(text: String, ctx: Context, cb: (File?) -> Unit) {
        val app = ctx.applicationContext
        val body = JSONObject().put("text", text).put("voice", SoulVoicePref.voice(app))
        val b = Request.Builder().url("${SoulChatSync.GATEWAY}/api/v1/tts")
            .post(body.toString().toRequestBody(JSON))
        SoulAccount.token(app)?.let { b.addHeader("Authorization", "Bearer $it") }
        SoulApi.http.newCall(b.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("SoulTts", "tts fail: ${e.message}")
                main.post { cb(null) }
            }
            override fun onResponse(call: Call, response: Response) {
                val file = response.use { r ->
                    if (!r.isSuccessful) return@use null
                    // 服务端给 wav 时存 .wav，其余按 mp3
                    val ext = if (r.body?.contentType()?.subtype?.contains("wav") == true) "wav" else "mp3"
                    runCatching {
                        // nanoTime in the name keeps concurrent requests from writing the same
                        // file. A write error is caught by runCatching and reported as null.
                        File(app.cacheDir, "tts_${System.nanoTime()}.$ext").also { it.writeBytes(r.body!!.bytes()) }
                    }.getOrNull()
                }
                main.post { cb(file) }
            }
        })
    }
}
