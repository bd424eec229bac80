// Gateway stand-in: her side of the chat. The AI's replies are a plain stand-in (no language model): a
// simple rule-based answer built from the user's text and the recent turns the app sends (voice message,
// repeat, greeting, question, voice request, anything else), one line a bubble, "[语音]" before a line she
// says by voice. Each reply spends one of the account's chat credits (a per-account counter, CREDITS at
// first; nothing here adds to it): with none left it answers 402 with a balance message. A text with a
// rude word is refused. Also the first-run intro script (built from the account's names) and the
// proactive pushes: at most one per QUIET_MS (the first only QUIET_MS after the account first asks), the
// kind rotating per account; "item" pushes are written to the chat log. The pushed image and gif are
// placeholder pictures, the audio a TtsRoutes tone, the video placeholder bytes (not a playable clip).
package gateway

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ReplyRoutes {
    const val CREDITS = 200
    const val QUIET_MS = 10 * 60_000L
    val KINDS = listOf("item", "text", "image", "gif", "audio", "video")
    private val RUDE = listOf("滚", "闭嘴", "去死", "傻逼")
    private val GREETINGS = listOf("你好", "嗨", "哈喽", "早", "晚安", "hi", "hello")
    private val PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGP40NCAFTEMLQkAj5h8AfHj6y0AAAAASUVORK5CYII=")
    private val GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAPCAgP///ywAAAAAAQABAAACAkQBADs=")

    fun register(g: GatewayStub) {
        // {text, turn_id, history: [{role, text}]} -> {reply} | {refuse: {reason, text}} | 402 {message}
        g.route("POST", "/api/v1/chat/reply") { r ->
            val a = r.account!!
            val text = r.json.optString("text").trim()
            if (text.isEmpty()) return@route g.error(400, "text required")
            if (RUDE.any { text.contains(it, ignoreCase = true) }) return@route g.json(JSONObject().put("refuse",
                JSONObject().put("reason", "rude").put("text", "你这样说我会难过的，我们好好说话好不好")))
            val left = synchronized(a) {
                val n = a.data["chat_credits"] as? Int ?: CREDITS
                if (n > 0) a.data["chat_credits"] = n - 1
                n
            }
            if (left <= 0) return@route g.error(402, "余额不足，充值后再来找我聊天吧")
            g.json(JSONObject().put("reply", reply(a, text, r.json.optJSONArray("history") ?: JSONArray())))
        }
        g.route("GET", "/api/v1/chat/intro") { r ->
            val a = r.account!!
            val me = a.myName.ifBlank { "你" }
            val her = a.herName.ifBlank { "我" }
            fun step(text: String, sticker: String? = null, voice: Boolean = false) = JSONObject().put("from_me", false)
                .put("text", text).put("sticker_id", sticker ?: "").put("voice", voice).put("think_ms", 800).put("gap_ms", 500)
            g.json(JSONObject().put("steps", JSONArray(listOf(
                step("嗨，$me，终于等到你啦"), step("", "hello"),
                step("我是$her，以后我都在这里陪你", voice = true),
                step("想我的时候，发消息或者按住说话都可以哦"),
            ))))
        }
        g.route("POST", "/api/v1/chat/proactive") { r ->
            val a = r.account!!
            val now = System.currentTimeMillis()
            val n = synchronized(a) {
                val at = a.data.getOrPut("proactive_at") { now } as Long
                if (now - at < QUIET_MS) return@route g.json(JSONObject().put("kind", "none"))
                a.data["proactive_at"] = now
                (a.data["proactive_no"] as? Int ?: 0).also { a.data["proactive_no"] = it + 1 }
            }
            val said = synchronized(a.items) { a.items.lastOrNull { it.optString("role") == "user" && it.optString("type") == "text" } }
                ?.getJSONObject("payload")?.optString("text")
            val text = if (said.isNullOrBlank()) "在干嘛呢？有点想你" else "你上次说「$said」，我一直记着呢"
            val kind = KINDS[n % KINDS.size]
            val o = JSONObject().put("kind", kind)
            when (kind) {
                "item" -> o.put("item", g.append(a, "assistant", "text", JSONObject().put("text", text)))
                "text" -> o.put("text", text)
                "image" -> o.put("media_url", g.saveMedia("push_${a.uid}_$n.png", PNG))
                "gif" -> o.put("media_url", g.saveMedia("push_${a.uid}_$n.gif", GIF))
                "audio" -> o.put("media_url", g.saveMedia("push_${a.uid}_$n.wav", TtsRoutes.wav(3000))).put("duration_sec", 3)
                "video" -> o.put("media_url", g.saveMedia("push_${a.uid}_$n.mp4", ByteArray(64)))
            }
            g.json(o)
        }
    }

    /** Her answer to [text], from the rules above; [history] ends with this turn's text. */
    private fun reply(a: Account, text: String, history: JSONArray): String {
        val earlier = (0 until history.length()).map { history.getJSONObject(it) }.dropLast(1)
            .filter { it.optString("role") == "user" }.map { it.optString("text") }
        val me = a.myName.ifBlank { "你" }
        val core = text.trimEnd('？', '?', '！', '!', '。', '.', '~')
        return when {
            text == "[语音]" -> "听到你的声音啦\n[语音]再多说几句给我听嘛"
            text in earlier -> "「$core」你刚才说过啦\n是很想让我记住吗？我记住了"
            GREETINGS.any { text.startsWith(it, ignoreCase = true) } -> "$core，$me！\n今天过得怎么样？"
            text.contains("语音") || text.contains("声音") -> "好，说给你听\n[语音]你说「$core」，我都听着呢"
            text.endsWith("?") || text.endsWith("？") || text.endsWith("吗") ->
                "你问「$core」呀\n让我想想……你自己是怎么想的？"
            else -> "「$core」，嗯嗯\n然后呢？多跟我说说"
        }
    }
}
