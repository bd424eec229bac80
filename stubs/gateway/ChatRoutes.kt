// Gateway stand-in: the chat sync protocol (state, history, sync, send, send-batch, media, WebSocket)
// over each account's chat log, for SoulChatSync.
package gateway

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object ChatRoutes {
    fun register(g: GatewayStub) {
        g.route("GET", "/api/v1/chat/state") { r ->
            val a = r.account!!
            g.json(JSONObject().put("uid", a.uid).put("last_seq", g.lastSeq(a)))
        }
        // The page of up to limit items just before before_seq (none: the latest page), seq ascending.
        g.route("GET", "/api/v1/chat/history") { r ->
            val a = r.account!!
            val before = r.query["before_seq"]?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = r.query["limit"]?.toIntOrNull() ?: 50
            val older = synchronized(a.items) { a.items.filter { it.getLong("seq") < before } }
            val page = older.takeLast(limit)
            g.json(JSONObject().put("items", JSONArray(page)).put("has_more", older.size > page.size))
        }
        // Up to limit items after after_seq, seq ascending.
        g.route("GET", "/api/v1/chat/sync") { r ->
            val a = r.account!!
            val after = r.query["after_seq"]?.toLongOrNull() ?: 0L
            val limit = r.query["limit"]?.toIntOrNull() ?: 200
            val newer = synchronized(a.items) { a.items.filter { it.getLong("seq") > after } }
            val page = newer.take(limit)
            g.json(JSONObject().put("items", JSONArray(page)).put("has_more", newer.size > page.size)
                .put("last_seq", g.lastSeq(a)))
        }
        g.route("POST", "/api/v1/chat/send") { r ->
            val a = r.account!!
            val b = r.json
            val cmid = b.optString("client_msg_id")
            if (cmid.isBlank()) return@route g.error(400, "client_msg_id required")
            val (item, _) = g.store(a, b.optString("role", "user"), b.optString("type", "text"),
                b.optJSONObject("payload") ?: JSONObject(), cmid)
            val seq = item.getLong("seq")
            g.push(a, JSONObject().put("type", "seq_update").put("client_msg_id", cmid).put("seq", seq))
            g.json(JSONObject().put("seq", seq))
        }
        // At most 200 items a batch.
        g.route("POST", "/api/v1/chat/send-batch") { r ->
            val a = r.account!!
            val items = r.json.optJSONArray("items") ?: JSONArray()
            if (items.length() > 200) return@route g.error(413, "at most 200 items per batch")
            val out = JSONArray()
            for (i in 0 until items.length()) {
                val b = items.getJSONObject(i)
                val cmid = b.optString("client_msg_id")
                if (cmid.isBlank()) continue
                val (item, _) = g.store(a, b.optString("role", "user"), b.optString("type", "text"),
                    b.optJSONObject("payload") ?: JSONObject(), cmid)
                out.put(JSONObject().put("client_msg_id", cmid).put("seq", item.getLong("seq")))
            }
            g.json(JSONObject().put("items", out).put("last_seq", g.lastSeq(a)))
        }
        // multipart kind + file -> {url: "/media/<name>"}
        g.route("POST", "/api/v1/chat/media") { r ->
            val boundary = r.raw.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
                ?: return@route g.error(400, "multipart required")
            val reader = MultipartReader(Buffer().write(r.body), boundary)
            var url: String? = null
            while (true) {
                val part = reader.nextPart() ?: break
                val disp = part.headers["Content-Disposition"].orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: continue
                val ext = file.substringAfterLast('.', "bin")
                url = g.saveMedia(UUID.randomUUID().toString().replace("-", "").take(16) + ".$ext",
                    part.body.readByteArray())
            }
            if (url == null) g.error(400, "file required") else g.json(JSONObject().put("url", url))
        }
        g.route("GET", "/media/*") { r ->
            val name = r.path.removePrefix("/media/")
            val data = g.media(name) ?: return@route g.error(404, "no such media")
            val type = when (name.substringAfterLast('.').lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"
                "mp3" -> "audio/mpeg"; "wav" -> "audio/wav"; "m4a" -> "audio/mp4"; "mp4" -> "video/mp4"
                else -> "application/octet-stream"
            }
            g.bytes(data, type)
        }
        // Live: {"type":"new_message","item":{...}} for items appended by the server, and
        // {"type":"seq_update","client_msg_id","seq"} for each send.
        g.route("GET", "/api/v1/chat/ws") { r ->
            val uid = r.account!!.uid
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    g.sockets.getOrPut(uid) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(webSocket)
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    g.sockets[uid]?.remove(webSocket)
                    webSocket.close(1000, null)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    g.sockets[uid]?.remove(webSocket)
                }
            })
        }
    }
}
