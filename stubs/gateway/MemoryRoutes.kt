// Stand-in for the gateway's memory and collection endpoints (the real server can't be had here).
// Memory is kept per account in three stores: "me" (what she knows about me), "ta" (about her) and
// "log" (the chat log by category). The profile lines are made on first use, the lines of the
// account's chat log (Account.items) are added as they come, and all are edited for real. The
// collection is made from the chat log: each conversation (items with no gap of more than 30
// minutes) is one saved segment, keyed by its first item's time.
package gateway

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MemoryRoutes {
    private const val SEGMENT_MS = 30 * 60_000L

    fun register(g: GatewayStub) {
        // 各库的条数
        g.route("GET", "/api/v1/memory") { r ->
            val m = memory(r.account!!)
            synchronized(m) { g.json(JSONObject().apply { m.forEach { (store, cats) -> put(store, cats.values.sumOf { it.size }) } }) }
        }
        // 一个库的分类；names=a,b 时只给这些分类（按此顺序，没有的略过）
        g.route("GET", "/api/v1/memory/*") { r ->
            val store = r.path.substringAfterLast('/')
            val m = memory(r.account!!)
            synchronized(m) {
                val cats = m[store] ?: return@route g.error(404, "没有这个回忆库")
                val names = r.query["names"]?.split(',') ?: cats.keys.toList()
                val arr = JSONArray()
                names.forEach { n -> cats[n]?.let { arr.put(JSONObject().put("store", store).put("name", n).put("items", JSONArray(it))) } }
                g.json(JSONObject().put("cats", arr))
            }
        }
        // 改一条回忆 {cat, idx, text}
        g.route("PUT", "/api/v1/memory/*") { r ->
            val m = memory(r.account!!)
            synchronized(m) {
                val items = m[r.path.substringAfterLast('/')]?.get(r.json.optString("cat"))
                val idx = r.json.optInt("idx", -1)
                if (items == null || idx !in items.indices) return@route g.error(404, "没有这条回忆")
                items[idx] = r.json.optString("text")
                g.json(JSONObject().put("ok", true))
            }
        }
        // 收藏列表：每段的 ts、第一句和条数
        g.route("GET", "/api/v1/collect") { r ->
            val arr = JSONArray()
            segments(r.account!!).forEach { seg ->
                val first = seg.first().optJSONObject("payload")?.optString("text").orEmpty()
                arr.put(JSONObject().put("ts", epochOf(seg.first())).put("preview", first).put("count", seg.size))
            }
            g.json(JSONObject().put("items", arr))
        }
        // 一段的聊天记录
        g.route("GET", "/api/v1/collect/*") { r ->
            val ts = r.path.substringAfterLast('/').toLongOrNull()
            val seg = segments(r.account!!).firstOrNull { epochOf(it.first()) == ts } ?: return@route g.error(404, "没有这段收藏")
            g.json(JSONObject().put("ts", ts).put("items", JSONArray(seg)))
        }
    }

    /** 聊天记录按时间分成对话：和上一条隔了 30 分钟以上就另起一段。 */
    private fun segments(acct: Account): List<List<JSONObject>> {
        val out = mutableListOf<MutableList<JSONObject>>()
        synchronized(acct.items) { acct.items.sortedBy { epochOf(it) } }.forEach { item ->
            val last = out.lastOrNull()?.last()
            if (last != null && epochOf(item) - epochOf(last) <= SEGMENT_MS) out.last().add(item)
            else out.add(mutableListOf(item))
        }
        return out
    }

    private fun epochOf(item: JSONObject): Long = item.optJSONObject("payload")?.optLong("epoch")?.takeIf { it > 0 }
        ?: runCatching { Instant.parse(item.optString("created_at")).toEpochMilli() }.getOrDefault(0L)

    /** 账号的回忆：库 → 分类 → 各条；资料第一次用时生成，聊天记录里新的话每次用时记进去。 */
    @Suppress("UNCHECKED_CAST")
    private fun memory(acct: Account): LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>> {
        fun profile(name: String, gender: String) = listOfNotNull(
            name.takeIf { it.isNotBlank() }?.let { "名字：$it" },
            gender.takeIf { it.isNotBlank() }?.let { "性别：" + when (it) { "male" -> "男"; "female" -> "女"; else -> it } },
        ).toMutableList()
        val m = acct.data.getOrPut("memory") {
            linkedMapOf(
                "me" to linkedMapOf("资料" to profile(acct.myName, acct.gender), "我说的" to mutableListOf()),
                "ta" to linkedMapOf("资料" to profile(acct.herName, acct.aiGender)),
                "log" to linkedMapOf("我说的" to mutableListOf(), "她说的" to mutableListOf()),
            )
        } as LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>
        synchronized(m) {
            val seen = acct.data["memorySeq"] as Long? ?: 0L
            val fresh = synchronized(acct.items) { acct.items.filter { it.optLong("seq") > seen } }
            fresh.forEach { item ->
                val text = item.optJSONObject("payload")?.optString("text").orEmpty()
                if (text.isBlank()) return@forEach
                if (item.optString("role") == "user") { m["me"]!!["我说的"]!!.add(text); m["log"]!!["我说的"]!!.add(text) }
                else m["log"]!!["她说的"]!!.add(text)
            }
            fresh.lastOrNull()?.let { acct.data["memorySeq"] = it.optLong("seq") }
        }
        return m
    }
}
