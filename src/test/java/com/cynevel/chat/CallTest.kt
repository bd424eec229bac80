/*
 * Tests the voice-call page and its video clips against the test gateway. Helpers log in with a
 * set balance, poll conditions while running the main looper, and wrap AnimPack's callback fetch.
 * The tests drive a call from the chat and check that an unreadable balance keeps the call from
 * starting. They also check that clips are cached by name, that the two-slot video switch and
 * still image hand over in order, and how the video view is cropped and the clock formatted.
 */
package com.cynevel.chat

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.*
import gateway.CallRoutes
import gateway.GatewayStub
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * CallLabVideo is one shared object, so its state carries over between tests unless it is
     * reset.
     */
    private val v = CallLabVideo

    private fun await(cond: () -> Boolean) {
        // The limit is 15 seconds of wall-clock time.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs 50ms of main-looper work and sleeps briefly so background threads,
            // such as downloads, can make progress; past the deadline the check fails with "timed
            // out".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
    }

    private fun login(phone: String, balance: Int) {
        TestGateway.login(ctx, phone)
        // The balance is set straight in the gateway's account data, after login so that the
        // account exists.
        GatewayStub.accountByToken(SoulAccount.token(ctx))!!.data["balance"] = balance
    }

    private fun ensure(name: String): File? {
        var got: File? = null; var done = false
        // ensure reports through a callback, so the done flag tells "finished with null" apart
        // from "not finished yet".
        AnimPack.ensure(ctx, name) { got = it; done = true }
        await { done }
        return got
    }

    /**
     * Walks the view tree depth-first and collects every WebView, so a test can see whether the
     * lab page is shown.
     */
    private fun webViews(x: View): List<WebView> = if (x is WebView) listOf(x)
        else (x as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    @Before fun fresh() { v.release(); v.root = null }   // the host keeps the context of an earlier test

    @Test fun callFromChatRunsAndHangsUp() {
        // A balance of 60 lets the call start.
        login("13800000081", 60)
        // The recording permission is granted so the call page can use the microphone.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        compose.setContent { AppNav("chat") }
        compose.onNodeWithContentDescription("语音通话").performClick()
        // The hang-up button appears only once the call is running.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("挂断").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("聆听中").assertExists()
        // Waits until the idle clip is the current one and its slot has a player.
        await { v.currentName == IDLE_CLIP && v.slots[v.cur].player != null }   // idle clip fetched and playing
        assertNotNull(AnimPack.cached(ctx, IDLE_CLIP))
        // 2.1 seconds on the test clock make the call timer show two seconds.
        compose.mainClock.advanceTimeBy(2_100)
        compose.onNodeWithText("00:02").assertExists()

        // The label names the current route: it starts at earpiece, and a tap switches to speaker
        // with speakerphone on.
        compose.onNodeWithText("听筒模式").performClick()
        compose.onNodeWithText("外放模式").assertExists(); assertTrue(am.isSpeakerphoneOn)
        compose.onNodeWithText("外放模式").performClick()
        compose.onNodeWithText("听筒模式").assertExists(); assertFalse(am.isSpeakerphoneOn)

        // Mute sets the microphone mute flag and changes the label to the muted text.
        compose.onNodeWithText("静音").performClick()
        assertTrue(am.isMicrophoneMute)
        await { v.stillArmed || v.stillShown }   // muted: the still takes over after the clip
        compose.onNodeWithText("已静音").performClick()
        assertFalse(am.isMicrophoneMute)
        await { !v.stillShown && !v.stillArmed }   // unmuted: back to the idle clip

        // A long press on the listening label opens the lab WebView at the gateway's call page,
        // and a second long press removes it.
        compose.onNodeWithText("聆听中").performTouchInput { longClick() }
        compose.waitForIdle()
        val web = webViews(compose.activity.window.decorView).single()
        assertEquals(SoulChatSync.GATEWAY + "/lab/call", shadowOf(web).lastLoadedUrl)
        assertTrue(web.webViewClient is CallLabWebViewClient)
        compose.onNodeWithText("聆听中").performTouchInput { longClick() }
        compose.waitForIdle()
        assertTrue(webViews(compose.activity.window.decorView).isEmpty())

        // Hanging up must return to the chat, clear every clip player and set the audio mode back
        // to normal.
        compose.onNodeWithText("挂断").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("聆听中").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("语音通话").assertExists()   // back in the chat
        assertTrue(v.currentName.isEmpty() && v.slots.all { it.player == null })
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test fun unreadBalanceCountsAsShort() {
        login("13800000082", 60)
        // A changed account token makes the gateway refuse the app's requests, so the balance
        // can't be read.
        GatewayStub.accountByToken(SoulAccount.token(ctx))!!.token = "other"   // the gateway no longer takes the app's token
        compose.setContent { CallSceneScreen {} }
        compose.onNodeWithText("聆听中").assertExists()
        compose.onNodeWithText("挂断").assertDoesNotExist()   // not read yet
        // A real second gives the failed read time to finish; the button must still be absent
        // afterwards.
        Thread.sleep(1_000); compose.waitForIdle()
        compose.onNodeWithText("挂断").assertDoesNotExist()   // can't be read
    }

    @Test fun clipsAreCachedByNameAndResolved() {
        // A zero balance is enough because these tests never place a call.
        login("13800000083", 0)
        AnimPack.loadIndex(ctx)
        // Once the index has loaded, a base name resolves to its first numbered variant; a
        // numbered name resolves to itself.
        await { AnimPack.resolve("常规动作") == "常规动作1" }
        assertEquals("待命状态图1", AnimPack.resolve("待命状态图1"))
        assertNull(AnimPack.cached(ctx, "常规动作2"))
        val f = ensure("常规动作2")!!
        // The fetched file holds the gateway's bytes and is from then on the cached file.
        assertArrayEquals(CallRoutes.store["常规动作2"], f.readBytes())
        assertEquals(f, AnimPack.cached(ctx, "常规动作2"))
        val data = CallRoutes.store.remove("常规动作2")!!
        // With the bytes gone from the gateway, ensure must still return the cached file, which
        // shows it does not fetch again; the bytes are put back afterwards.
        try { assertEquals(f, ensure("常规动作2")) } finally { CallRoutes.store["常规动作2"] = data }   // no refetch
        // An unknown clip gives null and leaves no file starting with its name in filesDir/anim.
        assertNull(ensure("没有这段"))
        assertTrue(File(ctx.filesDir, "anim").list()!!.none { it.startsWith("没有这段") })
    }

    @Test fun seamAndStillHandOver() {
        login("13800000084", 0)
        // host builds the view tree; slot 0 plays the idle clip and slot 1 loads another name from
        // the same file.
        v.host(ctx)
        val a = ensure(IDLE_CLIP)!!
        v.startSlot(0, IDLE_CLIP, a); v.prepareSlot(1, "常规动作2", a)
        v.beginSeam(); assertFalse(v.switching)   // back slot not prepared yet
        v.slots[1].prepared = true
        // Once slot 1 is marked prepared, the switch starts.
        v.beginSeam(); assertTrue(v.switching)
        v.armStill(); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(v.stillArmed)   // no still during a seam: retried
        // A bind during the switch is held in pendingBind.
        v.bindNext(IDLE_CLIP); assertEquals(IDLE_CLIP, v.pendingBind)
        val seq = v.seq
        v.finishSeam()   // new slot had no frame yet: the old one keeps its last frame visible
        // After the switch, slot 1 is current, the sequence number has gone up by one and feed 0
        // is still fully opaque.
        assertTrue(v.cur == 1 && !v.switching && v.seq == seq + 1 && v.renderer!!.feeds[0].alpha == 1f)
        assertNull(v.pendingBind)   // the bind that waited is flushed
        await { v.stillArmed || v.stillShown }
        await { v.stillShown }   // no known duration: the still fades in at once
        // A bind while the still is showing is held as well.
        v.bindNext("常规动作2"); assertEquals("常规动作2", v.pendingBind)
        // Hiding the still clears its flag and sets its view to GONE.
        v.hideStill()
        assertTrue(!v.stillShown && v.stillView!!.visibility == View.GONE)
        // Switching back to slot 0 must still finish even without a first frame.
        v.prepareSlot(0, IDLE_CLIP, a); v.slots[0].prepared = true; v.beginSeam()
        await { !v.switching && v.cur == 0 }   // the back slot shows no first frame: the fade starts when the wait times out
    }

    @Test fun fitViewCropsAndClockFormats() {
        val root = v.host(ctx) as FrameLayout
        val gl = root.getChildAt(0)
        // The expected sizes match scaling by the larger of the two ratios: 2340/864 ≈ 2.708 beats
        // 1080/496 ≈ 2.177, so the width is 496 × 2.708 ≈ 1343.
        root.layout(0, 0, 1080, 2340); v.fitView(gl, 496, 864)
        assertEquals(1343 to 2340, gl.layoutParams.width to gl.layoutParams.height)   // height fills, sides cut
        // Here 1080/496 ≈ 2.177 beats 1000/864 ≈ 1.157, so the height is 864 × 2.177 ≈ 1881.
        root.layout(0, 0, 1080, 1000); v.fitView(gl, 496, 864)
        assertEquals(1080 to 1881, gl.layoutParams.width to gl.layoutParams.height)   // width fills, bottom cut
        // Minutes are not capped at 60: 65 seconds is 01:05 and 6000 seconds is 100:00.
        assertEquals(listOf("00:00", "01:05", "59:59", "100:00"), listOf(0, 65, 3599, 6000).map { formatClock(it) })
    }
}
