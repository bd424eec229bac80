/*
 * Supplies the intro chat script. It caches the latest cloud copy as JSON in SharedPreferences, so
 * a failed fetch can fall back to it. It also keeps a per-account "played" flag in the same
 * preferences file; `played` and `markPlayed` are independent of `steps`.
 */
package com.cynevel.chat.ui

import android.content.Context

import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * 首次对话的引导脚本：优先取云端脚本，失败时用上次缓存的脚本；每个账号只播放一次。
 */
object ChatIntro {

    /** 脚本中的一条消息 */
    data class Step(
        val fromMe: Boolean,
        val text: String = "",
        val stickerId: String? = null,
        /** 是否作为语音消息 */
        val voice: Boolean = false,
        /** 发送前的“思考”停顿（毫秒） */
        val thinkMs: Long = 1_200,
        /** 消息之间的停顿（毫秒） */
        val gapMs: Long = 900,
    )

    /**
     * The script cache and the played flags share this one preferences file.
     */
    private const val PREF = "soul_intro"
    private const val CACHE_KEY = "latest_cloud_steps"

    /**
     * 优先取云端脚本并写入缓存；云端没有返回时用上次缓存的脚本，没有缓存则返回空列表。
     */
    suspend fun steps(ctx: Context): List<Step> {
        // Only null counts as failure; an empty cloud list is still cached and returned.
        val cloud = SoulApi.introScript(ctx)
        if (cloud != null) {
            // 云端成功后写缓存，供之后取不到云端脚本时使用
            val arr = JSONArray()
            for (s in cloud) arr.put(JSONObject().apply {
                // These keys must match the ones `cachedSteps` reads. In org.json, putting a null
                // sticker removes the key, and it reads back as blank and then null.
                put("from_me", s.fromMe); put("text", s.text); put("sticker_id", s.stickerId)
                put("voice", s.voice); put("think_ms", s.thinkMs); put("gap_ms", s.gapMs)
            })
            // `apply` writes asynchronously, so the cache may not be on disk yet when this
            // returns.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(CACHE_KEY, arr.toString()).apply()
            return cloud
        }
        // 云端失败：用上次缓存的脚本
        return cachedSteps(ctx)
    }

    /** 读取上次缓存的云端脚本；没有缓存或解析失败时返回空列表。 */
    private fun cachedSteps(ctx: Context): List<Step> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(CACHE_KEY, null)
            ?: return emptyList()
        // Malformed JSON throws and yields an empty list.
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<Step>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val j = arr.optJSONObject(i) ?: continue
                val text = j.optString("text"); val sticker = j.optString("sticker_id").ifBlank { null }
                // A step with blank text and no sticker is dropped, so `{"text":" "}` produces
                // nothing.
                if (text.isNotBlank() || sticker != null) {
                    // The fallbacks here mirror the defaults in `Step`.
                    out.add(Step(j.optBoolean("from_me", false), text, sticker,
                        j.optBoolean("voice", false),
                        j.optLong("think_ms", 1_200), j.optLong("gap_ms", 900)))
                }
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /** 按账号区分，每个账号各播放一次 */
    private fun key(ctx: Context) = "played_${SoulAccount.uid(ctx)}"

    /**
     * The key uses the uid at call time, so each account gets its own flag.
     */
    fun played(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(key(ctx), false)

    fun markPlayed(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(key(ctx), true).apply()
    }
}
