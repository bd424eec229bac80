// Stand-in for the app's gateway server (which can't be had here): a small working replacement on this
// machine, served by OkHttp's MockWebServer. It holds accounts with their tokens and each account's chat
// log; every area registers its endpoints in stubs/gateway/<Area>Routes.kt. The app reaches it through
// the system property soulchat.gateway (SoulChatSync.GATEWAY), which start() sets.
package gateway

import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class Req(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray,
          val account: Account?, val raw: RecordedRequest) {
    /** The body parsed as JSON, {} if none. */
    val json: JSONObject by lazy { runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject()) }
}

class Account(val uid: Long, val phone: String, var token: String) {
    var gender = ""; var aiGender = ""; var myName = ""; var herName = ""
    /** Chat log (server items), seq ascending. */
    val items = mutableListOf<JSONObject>()
    /** Free per-account state for the route files. */
    val data = ConcurrentHashMap<String, Any>()
}

object GatewayStub {
    private var server: MockWebServer? = null
    private val routes = ConcurrentHashMap<String, (Req) -> MockResponse>()
    private val accounts = ConcurrentHashMap<String, Account>()   // phone -> account
    private val media = ConcurrentHashMap<String, ByteArray>()
    /** uid -> the account's open chat WebSockets. */
    val sockets = ConcurrentHashMap<Long, MutableSet<WebSocket>>()

    @Synchronized fun start(): String {
        val s = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
            AccountRoutes.register(this); ChatRoutes.register(this); ReplyRoutes.register(this)
            TtsRoutes.register(this); CallRoutes.register(this); PageRoutes.register(this)
            MemoryRoutes.register(this)
        }
        val url = "http://127.0.0.1:${s.port}"
        System.setProperty("soulchat.gateway", url)
        return url
    }

    fun reset() {
        sockets.values.forEach { set -> set.toList().forEach { it.close(1001, "reset") } }
        sockets.clear(); accounts.clear(); media.clear()
    }

    fun route(method: String, path: String, handler: (Req) -> MockResponse) {
        routes["$method $path"] = handler
    }

    fun newAccount(phone: String): Account {
        val a = accounts.getOrPut(phone) { Account(10000L + accounts.size + 1, phone, "") }
        a.token = "t" + UUID.randomUUID().toString().replace("-", "")
        return a
    }

    fun accountByToken(token: String?): Account? =
        if (token.isNullOrBlank()) null else accounts.values.firstOrNull { it.token == token }

    /** Stores an item once per client_msg_id: the stored item, and whether it is new. */
    fun store(acct: Account, role: String, type: String, payload: JSONObject, clientMsgId: String): Pair<JSONObject, Boolean> =
        synchronized(acct.items) {
            val old = acct.items.firstOrNull { it.getString("client_msg_id") == clientMsgId }
            if (old != null) return@synchronized old to false
            val item = JSONObject().put("seq", lastSeq(acct) + 1).put("client_msg_id", clientMsgId)
                .put("role", role).put("type", type).put("payload", payload)
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            acct.items.add(item)
            item to true
        }

    fun lastSeq(acct: Account): Long = synchronized(acct.items) { acct.items.lastOrNull()?.getLong("seq") ?: 0L }

    fun append(acct: Account, role: String, type: String, payload: JSONObject,
               clientMsgId: String = "s" + UUID.randomUUID().toString().replace("-", "").take(24)): JSONObject {
        val (item, new) = store(acct, role, type, payload, clientMsgId)
        if (new) push(acct, JSONObject().put("type", "new_message").put("item", item))
        return item
    }

    /** Sends one message to every open chat WebSocket of the account. */
    fun push(acct: Account, msg: JSONObject) {
        sockets[acct.uid]?.toList()?.forEach { it.send(msg.toString()) }
    }

    fun saveMedia(name: String, data: ByteArray): String {
        media[name] = data
        return "/media/$name"
    }

    fun media(name: String): ByteArray? = media[name]

    fun json(o: JSONObject, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    fun error(code: Int, message: String): MockResponse = json(JSONObject().put("message", message), code)

    fun bytes(data: ByteArray, contentType: String): MockResponse = MockResponse()
        .setHeader("Content-Type", contentType).setBody(Buffer().write(data))

    private fun handle(raw: RecordedRequest): MockResponse {
        val url = raw.requestUrl ?: return error(400, "bad request")
        val method = raw.method ?: "GET"
        val path = url.encodedPath
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        // The chat WebSocket carries its token in the query instead of the header.
        val token = raw.getHeader("Authorization")?.removePrefix("Bearer ") ?: query["token"]
        val account = accountByToken(token)
        if (path.startsWith("/api/v1/") && !path.startsWith("/api/v1/auth/") && account == null)
            return error(401, "请先登录")
        val handler = routes["$method $path"]
            ?: routes.keys.filter { it.endsWith("/*") && "$method $path".startsWith(it.dropLast(1)) }
                .maxByOrNull { it.length }?.let { routes[it] }
            ?: return error(404, "no route: $method $path")
        return try {
            handler(Req(method, path, query, raw.body.readByteArray(), account, raw))
        } catch (e: Exception) {
            error(500, e.toString())
        }
    }
}
