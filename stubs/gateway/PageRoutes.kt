// Stand-in (part of the gateway stand-in, see GatewayStub.kt) for the side pages' data. The billing part
// is a plain stand-in for the billing service: it answers the balance and the packages, and a purchase
// always answers unpaid (balance unchanged). Moments, garden, voices and the real-face photos are kept
// per account in Account.data; seed data is put there on first use.
package gateway

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object PageRoutes {
    /** 8x8 solid pink PNG: the placeholder photo of the seed data. */
    private val PHOTO = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mN4sWALVsQwtCQA7QGPARqkJP8AAAAASUVORK5CYII=")

    private val PACKAGES = listOf(Triple("p60", "60 分钟", "¥6"), Triple("p300", "300 分钟", "¥28"),
        Triple("p1000", "1000 分钟", "¥88"))

    /** female_01 / male_01 are SoulVoicePref's defaults. */
    private val VOICES = listOf("female_01" to "温柔女声", "female_02" to "活泼女声",
        "male_01" to "温暖男声", "male_02" to "沉稳男声")

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> Account.state(key: String, seed: () -> T): T = data.getOrPut(key, seed) as T

    /** The account's moments, newest first (tests may add to it). */
    fun moments(a: Account): MutableList<JSONObject> = a.state("moments") {
        val now = System.currentTimeMillis()
        mutableListOf(
            JSONObject().put("text", "今天的晚霞很好看，想和你一起看。").put("image", GatewayStub.saveMedia("moment_${a.uid}.png", PHOTO))
                .put("time", now - 2 * 3600_000L),
            JSONObject().put("text", "新买的花开了。").put("image", "").put("time", now - 26 * 3600_000L),
        )
    }

    fun register(g: GatewayStub) {
        g.route("GET", "/api/v1/billing/wallet") { r ->
            val packs = JSONArray(PACKAGES.map { (id, title, price) ->
                JSONObject().put("id", id).put("title", title).put("price", price) })
            g.json(JSONObject().put("balance", r.account!!.state("balance") { 0 }).put("packages", packs))
        }
        g.route("POST", "/api/v1/billing/order") { r ->
            val id = r.json.optString("package_id")
            if (PACKAGES.none { it.first == id }) return@route g.error(404, "套餐不存在")
            val orders = r.account!!.state("orders") { mutableListOf<JSONObject>() }
            val order = JSONObject().put("order_id", "o${orders.size + 1}").put("package_id", id)
                .put("status", "unpaid").put("paid", false)
            synchronized(orders) { orders.add(order) }
            g.json(order)
        }
        g.route("GET", "/api/v1/moments") { r -> g.json(JSONObject().put("items", JSONArray(moments(r.account!!)))) }
        g.route("GET", "/api/v1/garden") { r -> g.json(garden(r.account!!, 0)) }
        g.route("POST", "/api/v1/garden/water") { r -> g.json(garden(r.account!!, 1)) }
        g.route("GET", "/api/v1/voices") { r ->
            val list = r.account!!.state("voices") {
                VOICES.map { (id, name) -> JSONObject().put("id", id).put("name", name) }.toMutableList()
            }
            g.json(JSONObject().put("voices", JSONArray(list)))
        }
        g.route("GET", "/api/v1/realface") { r ->
            val a = r.account!!
            val photos = a.state("realface") { mutableListOf(g.saveMedia("realface_${a.uid}.png", PHOTO)) }
            g.json(JSONObject().put("photos", JSONArray(photos)))
        }
    }

    /** Waters the account's garden [add] times: level = 1 + water / 5. */
    private fun garden(a: Account, add: Int): JSONObject = synchronized(a) {
        val water = a.state("garden_water") { 0 } + add
        a.data["garden_water"] = water
        JSONObject().put("water", water).put("level", 1 + water / 5)
    }
}
