/*
 * Tests the app's start and its page navigation. StartTest launches the real activity and checks
 * that the splash shows first, then which page follows, given login state, gender, a deep link or
 * a goto extra. AppNavTest renders the navigation host at a route and walks the menus and back
 * buttons. It also checks the chat export file and how route arguments that fail to parse are
 * replaced.
 */
package com.cynevel.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.ChatMessage
import com.cynevel.chat.ui.ChatSession
import com.cynevel.chat.ui.ChatStore
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start (splash, start-route rules) and moving between pages. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * The rule is empty because ActivityScenario supplies the activity and its content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Launches MainActivity, checks [shown] only appears once the splash has ended. */
    private fun start(shown: String, byDescription: Boolean = false, intent: Intent.() -> Unit = {}) {
        // use closes the scenario when the check ends, so each call in startRouteRules gets a
        // fresh activity.
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).apply(intent)).use {
            val node = { if (byDescription) compose.onNodeWithContentDescription(shown) else compose.onNodeWithText(shown) }
            // With auto-advance off, the 1-second step is the only time that passes, so the splash
            // must still be up.
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("DeepTalk").assertExists()
            node().assertDoesNotExist()
            compose.mainClock.autoAdvance = true
            // Seven more seconds with auto-advance on let the splash end and the next page settle.
            compose.mainClock.advanceTimeBy(7_000)
            compose.waitForIdle()
            node().assertExists()
        }
    }

    @Test fun splashEndsThenLoginShows() {
        TestGateway.start()
        start("获取验证码")
    }

    /**
     * Order matters: each login changes the state that decides where the next start lands.
     */
    @Test fun startRouteRules() {
        start("获取验证码") { putExtra("goto", "me") }                    // login wins over goto
        // A blank gender sends the user to the gender page.
        TestGateway.login(ctx, gender = "")
        start("选择你的性别") { data = Uri.parse("soulchat://pay") }       // blank gender wins over the link
        // A full login lets the deep link and goto targets take effect.
        TestGateway.login(ctx)
        start("充值") { data = Uri.parse("soulchat://pay") }
        start("个人资料") { putExtra("goto", "me") }
        start("输入消息", byDescription = true) { putExtra("goto", "callscene") } // not allowed: chat
    }
}

@RunWith(AndroidJUnit4::class)
class AppNavTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Several nodes may carry the back description at once, so the first one is clicked.
     */
    private fun back() { compose.onAllNodesWithContentDescription("返回").onFirst().performClick(); compose.waitForIdle() }
    private fun open(label: String, shows: String) {
        // A substring match lets partial labels work, such as the garden entry whose text has more
        // before it; the last matching node is clicked.
        compose.onAllNodesWithText(label, substring = true).onLast().performClick(); compose.waitForIdle()
        compose.onAllNodesWithText(shows, substring = true).onFirst().assertExists()
    }

    @Test fun walkFromChatAndMe() {
        TestGateway.login(ctx)
        compose.setContent { AppNav(startRoute = "chat") }
        // Each pair holds a menu label and a text that the opened page must show.
        for ((label, shows) in listOf("的花园" to "等级", "真人照片" to "真人照片", "声音克隆" to "她的声音",
                "回忆" to "TA 的稳定记忆", "TA的头像" to "TA 的头像", "充值" to "余额")) {
            // Each page is opened from the more menu, and going back from it must return to the
            // chat.
            compose.onNodeWithContentDescription("更多").performClick()
            open(label, shows)
            back()
            compose.onNodeWithContentDescription("输入消息").assertExists()
        }
        back()                                                         // chat's back opens the me page above it
        Espresso.pressBack(); compose.waitForIdle()                    // and system back returns to the chat
        compose.onNodeWithContentDescription("输入消息").assertExists()
        back()
        // Same walk from the me page, whose export entry marks that it is shown again.
        for ((label, shows) in listOf("个人资料" to "我的资料", "字体预览" to "Talk to your shadow",
                "我的收藏" to "收藏", "她的朋友圈" to "朋友圈", "设置" to "我的头像")) {
            open(label, shows)
            back()
            compose.onNodeWithText("导出聊天记录").assertExists()
        }
    }

    @Test fun exportWritesTheStoredHistoryWithDates() {
        // The time is turned into epoch in the system zone, so the exported local time matches the
        // expected text on any test machine.
        val at = LocalDateTime.of(2026, 12, 1, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The first message's label is a word, not a time, so the time on its export line must
        // come from the epoch.
        ChatStore.save(ctx, listOf(ChatMessage(true, "早", "现在", epoch = at), ChatMessage(false, "早呀", "09:31", epoch = at + 60_000)))
        TestGateway.login(ctx, "13800000070")
        ChatSession.pauseForLogout()   // nothing in memory, as in a new run of the app that opens the me page
        compose.setContent { AppNav(startRoute = "me") }
        compose.onNodeWithText("导出聊天记录").performClick()
        // The main looper is idled on every poll so the toast posted after the write shows up.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }   // toasted once written
        // Each expected line is date, time, a sender tag for me or TA, then the text, and lines
        // are joined by newlines; the toast carries the file path after its prefix.
        assertEquals("2026-12-01 09:30 我: 早\n2026-12-01 09:31 TA: 早呀",
            File(ShadowToast.getTextOfLatestToast().removePrefix("已导出到 ")).readText())
    }

    @Test fun argumentRules() {
        TestGateway.login(ctx)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // The empty start destination lets each route be opened by hand with its own
            // arguments.
            NavHost(nav, startDestination = "none") {
                composable("none") {}
                // The route builders return composable content that is called here with the entry
                // scope and back stack entry, as NavHost would call it.
                composable("smscode/{phone}/{sec}") { AppNavSmsCode(ctx, nav)(this, it) }
                composable("audioplayer/{path}/{dur}") { AppNavAudioPlayer(nav)(this, it) }
            }
        }
        // navigate runs on the UI thread once it is idle, then the test waits for the page to
        // settle.
        fun go(route: String) { compose.runOnIdle { nav.navigate(route) }; compose.waitForIdle() }
        go("smscode/13812345678/abc")                                  // bad seconds: 60
        compose.onNodeWithText("138****5678", substring = true).assertExists()
        compose.onNodeWithText("60s", substring = true).assertExists()
        // The path is encoded so its slashes and space stay within one route segment; 75 seconds
        // shows as a total of 01:15.
        go("audioplayer/" + Uri.encode("/data/a b.m4a") + "/75")
        compose.onNodeWithText("/ 01:15", substring = true).assertExists()
        go("audioplayer/" + Uri.encode("/data/a.m4a") + "/x")          // bad duration: 0
        compose.onNodeWithText("/ 00:00", substring = true).assertExists()
    }
}
