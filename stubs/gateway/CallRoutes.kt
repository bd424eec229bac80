// Gateway stand-in: the call page's avatar animation (GET /api/v1/anim/index, GET /api/v1/anim/clip/<name>)
// and the /lab/call web page that the call page's debug view shows (its videos come from /lab/clip/<name>).
// The animation store is made at start: no real clips can be had, so the clips are small placeholder bytes
// (not playable video), and the standby still "待命状态图1" is a real PNG (one plain colour) that decodes.
package gateway

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object CallRoutes {
    private const val STILL = "待命状态图1"

    /** The stand-in's animation store: name -> bytes. */
    val store = ConcurrentHashMap<String, ByteArray>()

    fun register(g: GatewayStub) {
        for (n in listOf("常规动作1", "常规动作2", "口型数据")) store[n] = "placeholder clip $n".toByteArray()
        store[STILL] = png(0xC9D3DE, 62, 108)
        g.route("GET", "/api/v1/anim/index") { _ ->
            // A numbered name is also reachable by its base name ("常规动作" -> "常规动作1", the first one).
            val names = store.keys.sorted()
            val alias = JSONObject()
            for (n in names) {
                val base = n.trimEnd { it.isDigit() }
                if (base != n && !alias.has(base)) alias.put(base, n)
            }
            g.json(JSONObject().put("alias", alias).put("clips", JSONArray(names)))
        }
        g.route("GET", "/api/v1/anim/clip/*") { r -> clip(g, r) }
        g.route("GET", "/lab/clip/*") { r -> clip(g, r) }
        g.route("GET", "/lab/call") { _ ->
            val videos = store.keys.sorted().filter { it.startsWith("常规动作") }.mapIndexed { i, n ->
                "<video src=\"/lab/clip/${URLEncoder.encode(n, "UTF-8")}\" style=\"opacity:${if (i == 0) 1 else 0}\" muted playsinline${if (i == 0) " autoplay" else ""}></video>"
            }
            val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>lab call</title></head>" +
                "<body><div id=\"stack\">${videos.joinToString("")}</div><div id=\"status\"></div></body></html>"
            g.bytes(html.toByteArray(), "text/html; charset=utf-8")
        }
    }

    private fun clip(g: GatewayStub, r: Req) = r.raw.requestUrl!!.pathSegments.last().let { name ->
        val data = store[name] ?: return@let g.error(404, "没有这段动画: $name")
        g.bytes(data, if (name == STILL) "image/png" else "application/octet-stream")
    }

    private fun png(rgb: Int, w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
