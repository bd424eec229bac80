/*
 * Stores the whole chat history as one JSON array in a file under the app's filesDir. save turns
 * each ChatMessage into a JSON object and overwrites the file, and load reads the objects back as
 * messages in the same order. Optional fields are written only when they are non-null, and load
 * reads an absent key back as null, so nulls survive a save and load. Both methods catch every
 * exception: load falls back to an empty list, and save reports nothing.
 */
package com.cynevel.chat.ui

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Локальное хранилище переписки — JSON в filesDir. */
object ChatStore {

    /**
     * load and save both get the path from here, so they always use the same file.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, "chat_history.json")

    /**
     * A missing file or any parse failure, such as truncated JSON, gives an empty list instead of
     * an error.
     */
    fun load(ctx: Context): List<ChatMessage> = try {
        val f = file(ctx)
        if (!f.exists()) emptyList() else {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing booleans and ints read as false and 0. A missing epoch becomes 0, not
                // the current time that the constructor default would give.
                ChatMessage(
                    fromMe = o.optBoolean("fromMe"),
                    text = o.optString("text"),
                    time = o.optString("time"),
                    isVoice = o.optBoolean("isVoice"),
                    durationSec = o.optInt("durationSec"),
                    audioPath = if (o.has("audioPath")) o.optString("audioPath") else null,
                    audioUrl = if (o.has("audioUrl")) o.optString("audioUrl") else null,
                    isImage = o.optBoolean("isImage"),
                    imageFile = if (o.has("imageFile")) o.optString("imageFile") else null,
                    imageUrl = if (o.has("imageUrl")) o.optString("imageUrl") else null,
                    isSticker = o.optBoolean("isSticker"),
                    stickerId = if (o.has("stickerId")) o.optString("stickerId") else null,
                    isGif = o.optBoolean("isGif"),
                    gifFile = if (o.has("gifFile")) o.optString("gifFile") else null,
                    gifUrl = if (o.has("gifUrl")) o.optString("gifUrl") else null,
                    isVideo = o.optBoolean("isVideo"),
                    videoUrl = if (o.has("videoUrl")) o.optString("videoUrl") else null,
                    epoch = o.optLong("epoch", 0),
                    id = if (o.has("id")) o.optString("id") else null,
                    seq = o.optLong("seq", 0)
                )
            }
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Replaces the whole file with the given list, so any message left out of the list is dropped.
     */
    fun save(ctx: Context, messages: List<ChatMessage>) {
        try {
            val arr = JSONArray()
            messages.forEach { m ->
                val o = JSONObject()
                    .put("fromMe", m.fromMe)
                    .put("text", m.text)
                    .put("time", m.time)
                    .put("isVoice", m.isVoice)
                    .put("durationSec", m.durationSec)
                    .put("isImage", m.isImage)
                    .put("isSticker", m.isSticker)
                    .put("epoch", m.epoch)
                if (m.audioPath != null) o.put("audioPath", m.audioPath)
                if (m.audioUrl != null) o.put("audioUrl", m.audioUrl)
                if (m.imageFile != null) o.put("imageFile", m.imageFile)
                if (m.imageUrl != null) o.put("imageUrl", m.imageUrl)
                if (m.stickerId != null) o.put("stickerId", m.stickerId)
                // isGif and isVideo are stored only next to a GIF or video location. Without one,
                // load reads the flag as false.
                if (m.gifFile != null) { o.put("isGif", m.isGif); o.put("gifFile", m.gifFile) }
                if (m.gifUrl != null) { o.put("isGif", m.isGif); o.put("gifUrl", m.gifUrl) }
                if (m.videoUrl != null) { o.put("isVideo", m.isVideo); o.put("videoUrl", m.videoUrl) }
                if (m.id != null) o.put("id", m.id)
                // A seq of 0 is left out because load already defaults it to 0.
                if (m.seq > 0) o.put("seq", m.seq)
                arr.put(o)
            }
            file(ctx).writeText(arr.toString())
        } catch (e: Exception) {}
    }

}
