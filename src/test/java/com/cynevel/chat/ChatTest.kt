/*
 * Drives the chat screen and its session helpers under Robolectric against the in-process gateway,
 * GatewayStub. The screen tests sign an account in through signIn, which can seed gateway history
 * first. They then mount ChatScreen with callbacks that record into opened, and poll
 * ChatSession.messages or the account's stored items with await while the main looper advances.
 * The later tests call ChatSession, ChatStore, ChatIntro and OlderPageLoader directly, without a
 * screen. ChatLoginTest checks a login followed at once by opening the chat, in a fresh process.
 */
package com.cynevel.chat

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.*
import gateway.Account
import gateway.GatewayStub as G
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * Hosts setContent in a ComponentActivity; its waitForIdle lets recompositions settle inside
     * await and chat.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so every read goes back to ChatSession.messages and
     * sees the list the session holds at that moment.
     */
    private val msgs get() = ChatSession.messages
    /**
     * Labels appended by ChatScreen's navigation callbacks in the order they fire; tests compare
     * the whole list.
     */
    private val opened = mutableListOf<String>()

    /**
     * Polls cond until it holds. Each round idles the main looper for 50 ms of shadow time,
     * settles compose and sleeps 5 ms so background work can post back. It fails with "timed out"
     * after 20 s of wall-clock time, not shadow time.
     */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); compose.waitForIdle(); Thread.sleep(5)
        }
    }

    /** [seed] fills the account on the gateway before the login, which starts the session. */
    private fun signIn(phone: String, played: Boolean = true, seed: (Account) -> Unit = {}): Account {
        seed(G.newAccount(phone))
        TestGateway.login(ctx, phone)
        // Marking the intro played keeps its steps out of messages; firstOpenPlaysIntroOnce passes
        // false to see them.
        if (played) ChatIntro.markPlayed(ctx)
        // Looks the account up again by the token the login stored, so the caller gets the
        // gateway's own object; the !! fails the test if no account matches.
        return G.accountByToken(SoulAccount.token(ctx))!!
    }

    /**
     * show lets a test remove and re-add the screen (see reopen); launchCall goes in as
     * ChatScreen's last argument, and the test passing true expects call and callscene in opened
     * right after opening.
     */
    private fun chat(show: MutableState<Boolean> = mutableStateOf(true), launchCall: Boolean = false) {
        compose.setContent {
            // Arguments are positional: the fourth records video targets with a prefix, the fifth
            // records the raw route, the menu provider returns one entry pairing 回忆 with memory,
            // and the seventh records profile ids.
            if (show.value) ChatScreen(ChatOpenAction, {}, { opened += "call" }, { opened += "video:$it" }, { opened += it },
                { listOf("回忆" to "memory") }, { opened += "profile:$it" }, launchCall)
        }
        compose.waitForIdle()
    }

    /**
     * Dropping the composable and settling before showing it again disposes the screen, so the
     * next composition runs its opening work anew; the intro and proactive tests rely on this.
     */
    private fun reopen(show: MutableState<Boolean>) { show.value = false; compose.waitForIdle(); show.value = true }

    /**
     * Types into the single node that accepts text and taps 发送; onNode fails if more than one
     * field matches.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * Builds the {"text": s} payload stored for text items.
     */
    private fun text(s: String) = JSONObject().put("text", s)

    /**
     * 60 seeded items but only 50 arrive on open, so the first page holds the newest 50; scrolling
     * to index 0 brings the other 10 in front, and a later gateway append reaches the screen live.
     */
    @Test fun opensChatWithHistoryLiveMessagesAndOlderPages() {
        val a = signIn("13900000601") { a -> repeat(60) { G.append(a, "assistant", "text", text("旧$it")) } }
        chat()
        await { msgs.size == 50 }
        compose.onNodeWithText("旧59").assertIsDisplayed()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        await { msgs.size == 60 }
        assertEquals((0..59).map { "旧$it" }, msgs.map { it.text })
        G.append(a, "assistant", "text", text("在吗"))
        await { msgs.last().text == "在吗" }
        compose.onNodeWithText("在吗").assertIsDisplayed()
    }

    /**
     * One user message yields two assistant items, giving three bubbles; asking for voice adds
     * three more, the last a voice bubble with its audio file written locally.
     */
    @Test fun sendsTextAndShowsHerReplyLinesAndVoice() {
        val a = signIn("13900000602")
        chat()
        send("你好")
        // The typing indicator must show right after sending, before await lets the reply in.
        compose.onNodeWithText("对方正在输入…").assertExists()
        // seq > 0 on all three means every message, the user's own included, has been bound to a
        // gateway sequence number.
        await { msgs.size == 3 && msgs.all { it.seq > 0 } }
        assertEquals(listOf(true, false, false), msgs.map { it.fromMe })
        compose.onNodeWithText("今天过得怎么样？").assertIsDisplayed()
        assertEquals(listOf("user", "assistant", "assistant"), a.items.map { it.getString("role") })
        send("用语音跟我说")
        await { msgs.size == 6 && a.items.size == 6 }
        assertTrue(msgs.last().let { it.isVoice && !it.fromMe && File(it.audioPath!!).exists() })
        assertEquals("voice", a.items.last().getString("type"))
    }

    /**
     * Zero credits, a rude message and an unreachable gateway each end with their own text as the
     * last bubble, and the typing indicator is gone afterwards.
     */
    @Test fun failedAndRefusedRepliesShowTheirText() {
        val a = signIn("13900000603")
        chat()
        a.data["chat_credits"] = 0
        send("在吗")
        await { msgs.last().text == "余额不足，充值后再来找我聊天吧" }
        a.data["chat_credits"] = 5
        send("滚")
        await { msgs.last().text == "你这样说我会难过的，我们好好说话好不好" }
        // The await sits inside the offline block so the failure text is seen while the gateway
        // cannot be reached.
        TestGateway.offline { send("喂"); await { msgs.last().text == "网络好像不太好，再发一次好不好" } }
        compose.onNodeWithText("对方正在输入…").assertDoesNotExist()
    }

    /**
     * With played = false the intro adds four bubbles, the second a sticker "hello" and the third
     * a voice with local audio and a positive length.
     */
    @Test fun firstOpenPlaysIntroOnce() {
        val a = signIn("13900000604", played = false)
        val show = mutableStateOf(true)
        chat(show)
        await { msgs.size == 4 }
        assertEquals(listOf(false, true, false, false), msgs.map { it.isSticker })
        assertEquals("hello", msgs[1].stickerId)
        assertTrue(msgs[2].isVoice && msgs[2].audioPath != null && msgs[2].durationSec > 0)
        assertTrue(ChatIntro.played(ctx))
        await { a.items.size == 3 }   // text and sticker steps are sent; the voice step stays local
        reopen(show)
        await { a.data.containsKey("proactive_at") }   // played: asks for a push instead
        // Ten shadow seconds give any replay or push time to land; the count staying at 4 shows
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(4, msgs.size)
    }

    /**
     * Each round sets proactive_at to 0, reopens the screen and expects exactly one new bubble,
     * checked by that round's predicate against the newest message.
     */
    @Test fun proactivePushesShowAsTheirBubbles() {
        val a = signIn("13900000605")
        val show = mutableStateOf(true)
        chat(show)
        await { a.data.containsKey("proactive_at") }   // the first ask: nothing yet
        assertTrue(msgs.isEmpty())
        // One predicate per round, in order; the second also needs two items stored on the
        // gateway.
        val expect = listOf<(ChatMessage) -> Boolean>(
            { it.text == "在干嘛呢？有点想你" && it.seq == 1L },
            { it.text == "在干嘛呢？有点想你" && !it.fromMe && a.items.size == 2 },
            { it.isImage && File(it.imageFile!!).exists() },
            { it.isGif && File(it.gifFile!!).exists() },
            { it.isVoice && it.durationSec == 3 && File(it.audioPath!!).exists() },
            { it.isVideo && it.videoUrl!!.endsWith(".mp4") },
        )
        expect.forEachIndexed { i, ok ->
            a.data["proactive_at"] = 0L
            reopen(show)
            await { msgs.size == i + 1 && ok(msgs.last()) }
        }
    }

    /**
     * A message added before mounting is synced up on open. Tapping its bubble toggles the time
     * label. The avatar, her name, the video-call icon and the more menu each add to opened.
     */
    @Test fun timeToggleProfileMomentsCallAndMore() {
        signIn("13900000606")
        msgs.add(ChatMessage(false, "早呀", "08:00"))
        chat(launchCall = true)
        // Waiting for seq > 0 makes sure the sync has finished before the bubble is clicked.
        await { msgs[0].seq > 0 }   // sent up once, so the bubble keeps its instance
        assertEquals(listOf("call", "callscene"), opened)
        compose.onNodeWithText("早呀").performClick()
        compose.onNodeWithText("08:00").assertIsDisplayed()
        compose.onNodeWithText("早呀").performClick()
        compose.onNodeWithText("08:00").assertDoesNotExist()
        compose.onNodeWithContentDescription("她的头像").performClick()
        // Finds the name node by the stored name, or TA when that is blank.
        compose.onNodeWithText(SoulWechatId.herName(ctx).ifBlank { "TA" }).performClick()
        compose.onNodeWithContentDescription("视频通话").performClick()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("回忆").performClick()
        // The video-call icon repeats the call and callscene pair seen on launch; the menu entry
        // that chat() supplies yields memory.
        assertEquals(listOf("call", "callscene", "moments", "profile:ta", "call", "callscene", "memory"), opened)
    }

    /**
     * Checks ChatSession's id bookkeeping without a screen, and how applyRemote merges remote
     * items and maps each media type.
     */
    @Test fun sessionMergesByClientIdAndMapsItems() {
        SoulChatSync.reset()
        msgs.clear()
        fun item(seq: Long, id: String, type: String, p: JSONObject) = SoulChatSync.Item(seq, id, "assistant", type, p, 1000L)
        msgs.addAll(listOf(ChatMessage(true, "a", "", id = "c1"), ChatMessage(true, "b", ""), ChatMessage(true, "c", "")))
        // One id for two id-less messages: c2 goes to the first of them, and the third stays null.
        ChatSession.assignIdsForMissing(listOf("c2"))
        assertEquals(listOf("c1", "c2", null), msgs.map { it.id })
        // zz here and nope below match no message and are ignored, leaving seqs c1 → 5, c2 → 7,
        // third → 0.
        ChatSession.bindIds(mapOf("c2" to 7L, "zz" to 9L))
        ChatSession.markSent("c1", 5)
        ChatSession.markSent("nope", 1)
        assertEquals(listOf(5L, 7L, 0L), msgs.map { it.seq })
        // c1 matches the first local message, so that bubble's seq moves from 5 to 6 instead of a
        // new bubble being added; s1 to s3 are new and appended.
        ChatSession.applyRemote(listOf(item(6, "c1", "text", text("a")),
            item(8, "s1", "voice", text("v").put("media_url", "/media/v.wav").put("duration_sec", 4)),
            item(9, "s2", "gif", JSONObject().put("url", "http://h/g.gif")), item(10, "s3", "video", JSONObject().put("media_url", "/m.mp4"))))
        // prepend puts s0 and s00 in front, giving 1, 2, 6, 7, 0, 8, 9, 10; the unsent message
        // keeps its place with seq 0.
        ChatSession.applyRemote(listOf(item(1, "s0", "sticker", JSONObject().put("sticker_id", "hug")), item(2, "s00", "text", text("old"))), prepend = true)
        assertEquals(listOf(1L, 2L, 6L, 7L, 0L, 8L, 9L, 10L), msgs.map { it.seq })
        assertTrue(msgs[0].isSticker && msgs[0].stickerId == "hug" && !msgs[0].fromMe)
        // Relative media_url values are joined onto SoulChatSync.GATEWAY, while the gif's absolute
        // url is kept as given.
        assertTrue(msgs[5].isVoice && msgs[5].durationSec == 4 && msgs[5].audioUrl == SoulChatSync.GATEWAY + "/media/v.wav")
        assertTrue(msgs[6].isGif && msgs[6].gifUrl == "http://h/g.gif")
        assertTrue(msgs[7].isVideo && msgs[7].videoUrl == SoulChatSync.GATEWAY + "/m.mp4")
    }

    /**
     * Every media kind saves and loads back equal; a corrupt history file loads as an empty list
     * rather than throwing.
     */
    @Test fun storeRoundTripsMessages() {
        val list = listOf(ChatMessage(true, "hi", "09:00", epoch = 5, id = "c1", seq = 3),
            ChatMessage(false, "说", "现在", isVoice = true, durationSec = 4, audioPath = "/a.wav", audioUrl = "http://x/a.wav", epoch = 6),
            ChatMessage(false, "", "", isImage = true, imageFile = "/i.png", imageUrl = "http://x/i.png", epoch = 7),
            ChatMessage(true, "", "", isSticker = true, stickerId = "hug", epoch = 8),
            ChatMessage(false, "", "", isGif = true, gifFile = "/g.gif", epoch = 9),
            ChatMessage(false, "", "", isVideo = true, videoUrl = "http://x/v.mp4", epoch = 10))
        ChatStore.save(ctx, list)
        assertEquals(list, ChatStore.load(ctx))
        // Overwrites the store's file with invalid JSON.
        File(ctx.filesDir, "chat_history.json").writeText("[{broken")
        assertEquals(emptyList<ChatMessage>(), ChatStore.load(ctx))
    }

    /**
     * Steps fetched online come back unchanged while offline, so they are served from a cache;
     * played is tracked per account, so a second phone starts unplayed.
     */
    @Test fun introFallsBackToCacheAndPlaysOncePerAccount() = runBlocking {
        signIn("13900000607", played = false)
        val cloud = ChatIntro.steps(ctx)
        assertEquals(4, cloud.size)
        assertEquals(cloud, TestGateway.offline { runBlocking { ChatIntro.steps(ctx) } })
        assertFalse(ChatIntro.played(ctx))
        ChatIntro.markPlayed(ctx)
        assertTrue(ChatIntro.played(ctx))
        signIn("13900000608", played = false)
        assertFalse(ChatIntro.played(ctx))
    }

    @Test fun olderPagesStopAtFirstSeqOrWhenNoneLeft() = runBlocking {
        signIn("13900000609") { a -> repeat(3) { G.append(a, "assistant", "text", text("$it")) } }
        await { msgs.size == 3 }
        SoulChatSync.reset()
        // Dropping the first two locally leaves only seq 3, so a page load must fetch seq 1 and 2
        // again.
        repeat(2) { msgs.removeAt(0) }
        val seen = mutableStateOf(false); val loading = mutableStateOf(false); val noMore = mutableStateOf(false)
        val e = OlderPageLoader(msgs, ctx, seen, loading, noMore)
        e.emit(Triple(0, 0, true))   // at the top without having scrolled away: no page
        assertFalse(loading.value)
        e.emit(Triple(0, 0, false))  // a short list that can't scroll: loads
        assertTrue(loading.value)
        await { !loading.value }
        assertEquals(listOf(1L, 2L, 3L), msgs.map { it.seq })
        assertTrue(noMore.value)     // the gateway had no more
        noMore.value = false
        e.emit(Triple(1, 0, true))   // oldest seq 1: stops without asking
        // With seq 1 on top there is nothing older, so noMore is set again without a load
        // starting.
        assertTrue(noMore.value && !loading.value)
    }
}

/** The login's steps in a new process, then the chat page opens: the session starts once. */
@RunWith(AndroidJUnit4::class)
class ChatLoginTest {
    /**
     * Three stored messages plus ten gateway items must end as 13 on both sides with a single
     * socket, and the stored three must not be sent twice.
     */
    @Test fun loginThenChatStartsTheSessionOnce() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        TestGateway.start()
        val a = G.newAccount("13900000610")
        repeat(10) { G.append(a, "assistant", "text", JSONObject().put("text", "历史$it")) }
        ChatStore.save(ctx, (0..2).map { ChatMessage(true, "存$it", "", epoch = it + 1L) })   // on the phone before the login
        TestGateway.login(ctx, a.phone)
        ChatOpenAction(ctx)   // the chat page opens right after the login
        val end = System.currentTimeMillis() + 20_000
        // Loops until the local list, the gateway items and at least one socket for this uid are
        // all present, idling the looper without advancing time.
        while (ChatSession.messages.size < 13 || a.items.size < 13 || G.sockets[a.uid].isNullOrEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50) }   // past the socket's 5 s retry
        // Stored messages come first, then the ten history items in order.
        assertEquals((0..2).map { "存$it" } + (0..9).map { "历史$it" }, ChatSession.messages.map { it.text })
        assertEquals(13 to 1, a.items.size to G.sockets[a.uid]!!.size)   // the stored three sent once, one socket
    }
}
