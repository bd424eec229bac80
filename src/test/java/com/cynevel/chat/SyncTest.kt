package com.cynevel.chat

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.ChatMessage
import com.cynevel.chat.ui.ChatSession
import com.cynevel.chat.ui.ChatStore
import gateway.Account
import gateway.AccountRoutes
import gateway.ChatRoutes
import gateway.GatewayStub as G
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads ChatSession.messages afresh. That list is shared by all tests,
     * which is why one test clears it.
     */
    private val msgs get() = ChatSession.messages

    /** [stepMs] moves the main looper's clock on each round, past the socket's 5 s retry. */
    private fun await(stepMs: Long = 0, cond: () -> Boolean) {
        // A 15 s wall-clock limit; check throws IllegalStateException("timed out") once it passes.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // With stepMs 0, only looper tasks that are already due run. A positive step moves the
            // looper's clock on, so delayed tasks run too: 500 ms steps reach 5 s in 10 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(5)
        }
    }

    /** [seed] fills the account on the gateway before the login, which starts the session. */
    private fun signIn(phone: String, seed: (Account) -> Unit = {}): Account {
        // The login route calls newAccount for the same phone again, so the account found by token
        // afterwards is expected to be this seeded one.
        seed(G.newAccount(phone))
        TestGateway.login(ctx, phone)
        return G.accountByToken(SoulAccount.token(ctx))!!
    }

    private fun text(s: String) = JSONObject().put("text", s)

    /** The gateway answers the next [method] [path] with 503, then as before. */
    private fun failOnce(method: String, path: String) {
        // The handler registers ChatRoutes again before answering 503. That puts the normal route
        // back, so only the first matching request fails.
        TestGateway.start(); G.route(method, path) { ChatRoutes.register(G); G.error(503, "busy") }
    }

    /**
     * Blocks, while idling the looper, until syncNow's completion callback runs.
     */
    private fun syncNow() { var done = false; SoulChatSync.syncNow(ctx) { done = true }; await { done } }

    @Test fun syncsChatWithGateway() {
        // Local history from before the login; the session's start is expected to move it up.
        ChatStore.save(ctx, listOf(ChatMessage(true, "你好", "", epoch = 1000), ChatMessage(false, "嗨", "", epoch = 2000)))
        val a = signIn("13900000001") { a -> repeat(60) { G.append(a, "assistant", "text", text("旧$it")) } }   // from another device
        // state, then socket; the local history goes up once and is bound to its seqs, then the latest page
        await { SoulChatSync.lastSeq(ctx) == 62L && msgs.size == 50 && G.sockets[a.uid]?.isNotEmpty() == true }
        assertEquals(listOf("你好", "嗨"), a.items.drop(60).map { it.getJSONObject("payload").getString("text") })
        assertEquals(a.items.drop(60).map { it.getString("client_msg_id") to it.getLong("seq") },
            msgs.take(2).map { it.id to it.seq })

        var more: Boolean? = null
        // Asks for items before seq 13: that is seqs 1..12. Twelve is under the limit, so more is
        // false and they are put at the front.
        SoulChatSync.loadOlder(ctx, msgs[2].seq) { more = it }
        await { more != null }
        assertEquals(false, more)
        assertEquals((1L..12L).toList(), msgs.take(12).map { it.seq })

        G.append(a, "assistant", "text", text("在吗"))
        // Added by the server, so it arrives over the socket as new_message and takes seq 63.
        await { msgs.last().text == "在吗" && SoulChatSync.lastSeq(ctx) == 63L }

        ChatSession.addLocal("user", "text", text("在"), ChatMessage(true, "在", ""))
        await { msgs.last().seq == 64L && SoulChatSync.lastSeq(ctx) == 64L }   // answer and seq_update
        var again = 0L
        // Sends again with the same client_msg_id. The stored seq 64 must come back, and the log
        // must still hold 64 items.
        SoulChatSync.send(ctx, "user", "text", text("在"), msgs.last().id!!) { again = it }
        await { again > 0 }
        assertEquals(64L, again)
        var offline: Pair<Long, Thread>? = null   // no network: 0, on the main thread too
        // With no listener on port 1 the send fails. The callback still runs, with 0, and on the
        // main thread, which await is idling.
        TestGateway.offline { SoulChatSync.send(ctx, "user", "text", text("在"), "c-off") { offline = it to Thread.currentThread() }; await { offline != null } }
        assertEquals(0L to Looper.getMainLooper().thread, offline)
        assertEquals(64, a.items.size)

        val f = File(ctx.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The image file is uploaded first, and the message then carries its media_url; it takes
        // seq 65.
        ChatSession.addLocal("user", "image", JSONObject(), ChatMessage(true, "", "", isImage = true, imageFile = f.path), f, "image")
        await { msgs.last().seq == 65L }
        // Fetching media_url from the gateway must give back the file's bytes.
        assertArrayEquals(f.readBytes(), URL(a.items.last().getJSONObject("payload").getString("media_url")).readBytes())

        // Reset closes the socket; the wait ends when the gateway has dropped it.
        SoulChatSync.reset()
        await { G.sockets[a.uid].isNullOrEmpty() }
        repeat(250) { G.append(a, "assistant", "text", text("补$it")) }   // while away
        SoulChatSync.start(ctx)
        // 65 + 250 = 315. The catch-up pages through sync until the cursor and the message list
        // reach 315.
        await { SoulChatSync.lastSeq(ctx) == 315L && msgs.size == 315 }
        assertEquals("补249", msgs.last().text)
        assertEquals(315, a.items.size)   // not migrated again
    }

    @Test fun syncCursorOnlyMovesForwardAndStopsAfter31Pages() {
        TestGateway.start()
        val a = G.newAccount("13900000002")
        // Only logs in, without SoulSync.afterLogin. No session runs, so only syncNow below moves
        // the cursor.
        runBlocking {   // signed in by an earlier run: the token alone, no session running
            SoulAccount.sendSmsCode(ctx, a.phone); SoulAccount.loginBySms(ctx, a.phone, AccountRoutes.smsCode(a.phone)!!)
        }
        // Clears messages left by earlier tests in the shared list.
        msgs.clear()
        repeat(6300) { G.store(a, "assistant", "text", text("$it"), "s$it") }
        val prefs = ctx.getSharedPreferences("soul_chat_sync", Context.MODE_PRIVATE)
        // The cursor is set to 9000, past the gateway's last seq of 6300. The sync must not move
        // it back.
        prefs.edit().putLong("last_seq_${a.uid}", 9000).apply()
        syncNow()
        assertEquals(9000L, SoulChatSync.lastSeq(ctx))
        prefs.edit().putLong("last_seq_${a.uid}", 0).apply()
        syncNow()
        // From 0, one syncNow stops at 31 pages of 200, which is 6200. The next one reaches 6300.
        assertEquals(6200L, SoulChatSync.lastSeq(ctx))
        syncNow()
        assertEquals(6300L, SoulChatSync.lastSeq(ctx))
    }

    @Test fun migrationGoesUpInChunksOf200WithIndexedIds() {
        ChatStore.save(ctx, (0 until 450).map {
            // Only message 0 has its own id. Even indexes are the user's, so m1 is the
            // assistant's.
            ChatMessage(it % 2 == 0, "m$it", "", epoch = 1000L + it, id = if (it == 0) "c0" else null)
        })
        val a = signIn("13900000003")
        await { SoulChatSync.lastSeq(ctx) == 449L && msgs.size == 450 && msgs.drop(1).all { it.seq > 0 } }
        // Messages without an id get "mig-<index>-" plus the hex hashCode of "type|text|epoch";
        // m1's epoch is 1000 + 1.
        val id = "mig-1-" + Integer.toHexString("text|m1|1001".hashCode())
        assertEquals(listOf("c0", id), msgs.take(2).map { it.id })
        assertEquals(listOf(id, "assistant"), listOf(a.items[0].getString("client_msg_id"), a.items[0].getString("role")))
        // 449 items reach the gateway: all but c0, which keeps its id without going up. That is
        // chunks of 200, 200 and 49.
        assertEquals(449, a.items.size)
    }

    @Test fun failedStateAtLoginRunsTheWholeStartAgain() {
        ChatStore.save(ctx, listOf(ChatMessage(true, "你好", "", epoch = 1000)))
        // The state request fails once at login. await(500) moves the clock on until the retried
        // start has finished.
        failOnce("GET", "/api/v1/chat/state")
        val a = signIn("13900000004") { G.append(it, "assistant", "text", text("早")) }
        // Two items: 早 plus the moved-up 你好. Exactly one socket is open.
        await(500) { a.items.size == 2 && msgs.size == 2 && msgs.all { it.seq > 0 } && G.sockets[a.uid]?.size == 1 }   // migrated and caught up
    }

    @Test fun failedBatchLeavesTheMigrationToTheNextStart() {
        ChatStore.save(ctx, listOf(ChatMessage(true, "你好", "", epoch = 1000)))
        failOnce("POST", "/api/v1/chat/send-batch")
        val a = signIn("13900000005") { G.append(it, "assistant", "text", text("早")) }
        await { msgs.size == 2 }   // the latest page follows the failed batch
        // The failed batch left only the seeded 早 on the gateway.
        assertEquals(1, a.items.size)
        SoulChatSync.reset(); SoulChatSync.start(ctx)
        await { a.items.size == 2 && msgs.all { it.seq > 0 } }
        // msgs[0] is the local 你好 (epoch 1000). On the next start its id must be the one stored
        // after 早.
        assertEquals(msgs[0].id, a.items[1].getString("client_msg_id"))
    }

    @Test fun anOlderSocketsCloseLeavesTheLiveOneAlone() {
        val a = signIn("13900000006")
        await { G.sockets[a.uid]?.size == 1 }
        val old = G.sockets[a.uid]!!.single()
        // A new login gives a new token while the old socket is still open.
        runBlocking { SoulAccount.sendSmsCode(ctx, a.phone); SoulAccount.loginBySms(ctx, a.phone, AccountRoutes.smsCode(a.phone)!!) }
        SoulChatSync.start(ctx)   // a new token: the new socket opens, then the old one closes
        await { G.sockets[a.uid]?.let { it.size == 1 && old !in it } == true }
        // Starting again after the old close must not open a second socket, even after 12 s of
        // looper time.
        Thread.sleep(200); SoulChatSync.start(ctx)   // after the old socket's close reached the app: still live
        repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50) }   // past the 5 s retry
        assertEquals(1, G.sockets[a.uid]!!.size)
    }

    @Test fun droppedSocketIsClosedReopenedAndCaughtUp() {
        val a = signIn("13900000007") { G.append(it, "assistant", "text", text("在吗？")) }
        await { G.sockets[a.uid]?.size == 1 && msgs.any { it.text == "在吗？" } }   // the latest page is in: only the catch-up is left to bring more
        // The gateway closes the socket with 1001. The app must answer, reconnect after its retry,
        // and fetch the message added meanwhile.
        G.sockets[a.uid]!!.single().close(1001, "going away")
        await { G.sockets[a.uid].isNullOrEmpty() }   // the app answers the close
        G.append(a, "assistant", "text", text("你去哪了"))   // while away
        await(500) { G.sockets[a.uid]?.size == 1 && msgs.lastOrNull()?.text == "你去哪了" }
    }

    @Test fun parseItemTakesPayloadEpochThenCreatedAtAndSkipsItemsWithoutId() {
        val o = JSONObject().put("seq", 5).put("client_msg_id", "x").put("created_at", "2024-01-02T03:04:05.123Z")
        // 2024-01-02T03:04:05Z is 1704164645 s. The expected value is that times 1000, so the .123
        // fraction is not kept.
        assertEquals(1704164645000L, SoulChatSync.parseItem(o)!!.epoch)
        o.put("payload", JSONObject().put("epoch", 42L))
        // An epoch in the payload wins over created_at.
        assertEquals(42L, SoulChatSync.parseItem(o)!!.epoch)
        // An item without client_msg_id gives null.
        assertNull(SoulChatSync.parseItem(JSONObject().put("seq", 6)))
    }
}
