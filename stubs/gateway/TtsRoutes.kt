// Gateway stand-in: text to speech (POST /api/v1/tts {text, voice}). A plain stand-in, no real synthesis:
// it answers a valid WAV (16 kHz mono 16-bit PCM, a quiet 440 Hz tone) whose length follows the text
// (0.4 s + 0.25 s a character), so the app reads real durations from what it receives.
package gateway

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object TtsRoutes {
    fun register(g: GatewayStub) {
        g.route("POST", "/api/v1/tts") { r ->
            val text = r.json.optString("text")
            if (text.isBlank()) return@route g.error(400, "text required")
            g.bytes(wav(400 + 250 * text.length), "audio/wav")
        }
    }

    fun wav(ms: Int, rate: Int = 16000): ByteArray {
        val n = rate * ms / 1000
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((1000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return b.array()
    }
}
