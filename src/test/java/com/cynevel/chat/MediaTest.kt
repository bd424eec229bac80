/*
 * Tests the chat's voice, image, sticker and video handling under Robolectric against the gateway
 * stub. signIn logs in, marks the intro played and waits for an empty message list. chat seeds
 * ChatSession.messages and mounts ChatScreen with callbacks that record into opened. Robolectric
 * shadows supply media durations, playback info, the album's output stream and toast text. Several
 * tests call HerReplyHandler, HerVoiceFileCallback, VoiceAppendAction and OpenLongVoiceAction
 * directly on ChatSession.scope rather than going through the screen.
 */
package com.cynevel.chat

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.*
import gateway.Account
import gateway.GatewayStub as G
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val msgs get() = ChatSession.messages
    private val opened = mutableListOf<String>()

    /**
     * Like ChatTest's helper, but with a 15 s wall-clock limit and without waiting on compose.
     */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
    }

    private fun signIn(phone: String): Account {
        TestGateway.login(ctx, phone)
        ChatIntro.markPlayed(ctx)
        // Waiting for an empty list makes each test start with no bubbles in ChatSession.messages.
        await { msgs.isEmpty() }
        return G.accountByToken(SoulAccount.token(ctx))!!
    }

    /**
     * Seeds are added before setContent so the first composition already shows them.
     */
    private fun chat(vararg seed: ChatMessage) {
        msgs.addAll(seed)
        compose.setContent {
            // Only the video and route callbacks record; the menu is empty and launchCall is off.
            ChatScreen(ChatOpenAction, {}, {}, { opened += "video:$it" }, { opened += it }, { emptyList() }, {}, false)
        }
        compose.waitForIdle()
    }

    /**
     * Writes TtsRoutes.wav(500) into the cache; when ms is given, that value is registered as the
     * file's duration with the metadata shadow.
     */
    private fun file(name: String, ms: Int? = null) = File(ctx.cacheDir, name).apply {
        writeBytes(gateway.TtsRoutes.wav(500))
        if (ms != null) ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "$ms")
    }

    /**
     * her is inverted into fromMe, so true gives a bubble from her side.
     */
    private fun voice(her: Boolean, sec: Int, path: String? = null, url: String? = null, text: String = "") =
        ChatMessage(!her, text, "现在", isVoice = true, durationSec = sec, audioPath = path, audioUrl = url)

    /**
     * Holding 按住 说话 records into a voice_ file in the cache; releasing sends it, cancelling
     * discards it.
     */
    @Test fun pressAndHoldSendsVoiceUploadedFirst() {
        val a = signIn("13900000101")
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat()
        compose.onNodeWithContentDescription("语音").performClick()
        fun press(keep: Boolean, ms: Int? = null): File {
            compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
            compose.onNodeWithText("松开 发送").assertExists()
            // single fails if a voice_ file from an earlier press is left, which is why the first
            // one is deleted below.
            val f = ctx.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }
            // When ms is given, writes bytes and registers ms as the duration so there is
            // something to upload and measure.
            if (ms != null) { f.writeBytes(byteArrayOf(7, 8, 9)); ShadowMediaMetadataRetriever.addMetadata(f.path, METADATA_KEY_DURATION, "$ms") }
            compose.onNodeWithText("松开 发送").performTouchInput { if (keep) up() else cancel() }
            return f
        }
        val f = press(true, 3_200)
        await { a.items.any { it.getString("type") == "voice" } }
        val p = a.items.single { it.getString("type") == "voice" }.getJSONObject("payload")
        // 3 200 ms becomes 4 s, so the length is rounded up rather than to nearest.
        assertEquals(4, p.getInt("duration_sec"))   // read from the file
        // The copy served at media_url must match the local file byte for byte.
        assertArrayEquals(f.readBytes(), URL(p.getString("media_url")).readBytes())
        assertTrue(msgs.single { it.isVoice }.let { it.fromMe && it.audioPath == f.path && it.durationSec == 4 })
        f.delete()

        val gone = press(false)   // cancelled: discarded
        assertFalse(gone.exists())
        assertEquals(1, msgs.count { it.isVoice })

        press(true)   // nothing recorded (empty file): upload fails, still sent without media_url
        await { a.items.count { it.getString("type") == "voice" } == 2 }
        assertFalse(a.items.last { it.getString("type") == "voice" }.getJSONObject("payload").has("media_url"))
    }

    /**
     * A 5 s voice plays inline and can be stopped; a 75 s one opens the audioplayer route with the
     * encoded path and duration instead.
     */
    @Test fun voiceBubblePlaysAndStopsLongVoiceOpensPlayer() {
        signIn("13900000102")
        // Every player reports 5 000 ms and no preparation delay, so inline playback starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        val short = file("s.wav"); val long = file("l.wav")
        chat(voice(true, 5, short.path), voice(true, 75, long.path))
        compose.onAllNodesWithContentDescription("播放语音")[0].performClick()
        assertEquals(short.path, ChatVoicePlayer.playing)
        compose.onNodeWithContentDescription("停止播放").performClick()
        assertNull(ChatVoicePlayer.playing)
        compose.onAllNodesWithContentDescription("播放语音")[1].performClick()
        assertEquals(listOf("audioplayer/${Uri.encode(long.path)}/75"), opened)
    }

    /**
     * Given a reply whose second line is tagged [语音], the plain line stays text and the tagged
     * line becomes a voice bubble with gateway-made audio, which is also uploaded.
     */
    @Test fun herVoiceLineIsSynthesisedAsVoiceBubble() {
        val a = signIn("13900000103")
        val typing = mutableStateOf(false)
        HerReplyHandler("t1", ctx, msgs, typing, ChatSession.scope, LazyListState(), ChatSession.scope)("好的\n[语音]今天好想你呀")
        await { msgs.any { it.isVoice } && a.items.any { it.getString("type") == "voice" } }
        val m = msgs.single { it.isVoice }
        assertEquals(listOf("好的", "今天好想你呀"), msgs.map { it.text })
        assertTrue(!m.fromMe && File(m.audioPath!!).length() > 44)   // the gateway's WAV
        // No duration is registered for this file, so it comes from the 6-character text: 6 * 3 /
        // 10 + 1 = 2 in integer math.
        assertEquals(6 * 3 / 10 + 1, m.durationSec)   // no readable length here: estimated
        assertFalse(typing.value)
        val p = a.items.single { it.getString("type") == "voice" }.getJSONObject("payload")
        assertEquals(m.durationSec, p.getInt("duration_sec"))
        assertEquals(File(m.audioPath!!).length(), URL(p.getString("media_url")).readBytes().size.toLong())
    }

    /**
     * Saves the previewed image through the content resolver, opens the video, then sends the 跳舞
     * sticker, which is stored as dance.
     */
    @Test fun imagePreviewSavesStickerSendsVideoOpens() {
        val a = signIn("13900000104")
        chat(ChatMessage(false, "", "现在", isImage = true, imageFile = file("p.png").path),
            ChatMessage(false, "", "现在", isVideo = true, videoUrl = "http://v/1.mp4"))
        val album = java.io.ByteArrayOutputStream()   // the album's first new entry
        // Writes to exactly this uri land in album, so the byte check below needs the save to use
        // entry 1.
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), album)
        compose.onNodeWithContentDescription("图片").performClick()
        compose.onNodeWithText("保存到相册").performClick()
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("照片大图").assertDoesNotExist()
        assertArrayEquals(File(ctx.cacheDir, "p.png").readBytes(), album.toByteArray())

        compose.onNodeWithContentDescription("播放视频").performClick()
        assertEquals(listOf("video:http://v/1.mp4"), opened)

        compose.onNodeWithContentDescription("表情").performClick()
        compose.onNodeWithContentDescription("跳舞").performClick()
        await { a.items.any { it.getString("type") == "sticker" } }
        assertEquals("dance", a.items.single { it.getString("type") == "sticker" }.getJSONObject("payload").getString("sticker_id"))
        assertEquals("dance", msgs.last().stickerId)
    }

    /**
     * 12 300 ms from the file rounds up to 13 s; with no file, the 20-character text gives 20 * 3
     * / 10 + 1 = 7.
     */
    @Test fun voiceDurationFromFileElseFromText() {
        signIn("13900000105")
        val scope = ChatSession.scope
        HerVoiceFileCallback(scope, msgs, "嗨", scope, LazyListState())(file("a.wav", 12_300))
        await { msgs.size == 1 }
        VoiceAppendAction(msgs, "一二三四五六七八九十一二三四五六七八九十", null, scope, LazyListState()).let { kotlinx.coroutines.runBlocking { it.append() } }
        assertEquals(listOf(13, 7), msgs.map { it.durationSec })
    }

    /**
     * One call per source: an existing file is passed as is, a missing file falls back to the url,
     * and text alone is made into a tts_ file.
     */
    @Test fun longVoicePrefersFileThenUrlThenTts() {
        signIn("13900000106")
        val got = mutableListOf<String>()
        val f = file("x.wav")
        OpenLongVoiceAction(voice(true, 70, f.path, "http://u/1"), { p, _ -> got += p }, ctx)()
        OpenLongVoiceAction(voice(true, 70, "/gone.wav", "http://u/1"), { p, _ -> got += p }, ctx)()
        OpenLongVoiceAction(voice(true, 70, text = "很长的一段话"), { p, _ -> got += p }, ctx)()
        await { got.size == 3 }
        assertEquals(listOf(f.path, "http://u/1"), got.take(2))
        assertTrue(File(got[2]).name.startsWith("tts_"))   // synthesised by the gateway
    }

    /**
     * Deleting the file after the preview opens makes the save fail; the failure toast shows and
     * the preview stays open.
     */
    @Test fun failedSaveKeepsPreviewOpen() {
        signIn("13900000107")
        val f = file("q.png")
        chat(ChatMessage(false, "", "现在", isImage = true, imageFile = f.path))
        compose.onNodeWithContentDescription("图片").performClick()
        f.delete()
        compose.onNodeWithText("保存到相册").performClick()
        assertEquals("保存失败了，再试一次哦", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("照片大图").assertExists()
    }
}
