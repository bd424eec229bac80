/*
 * Tests the memory screens with Compose against the gateway stub. For a fresh login, setUp appends
 * three chat-log lines: two a minute apart from t and one three hours later. Each test mounts a
 * screen, waits for text with waitFor, then clicks and checks which callback fired or what is
 * shown. These three lines surface in the hub count, the log view split by speaker, her list, the
 * item editor and the collection, where they split into conversations.
 */
package com.cynevel.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.CollectScreen
import com.cynevel.chat.ui.MemoryHubScreen
import com.cynevel.chat.ui.MemoryItemScreen
import com.cynevel.chat.ui.MemoryScreen
import com.cynevel.chat.ui.SegmentScreen
import gateway.GatewayStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MemoryTest {
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's own does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Base epoch in milliseconds for the seeded log lines.
     */
    private val t = 1_700_000_000_000L

    @Before fun setUp() {
        TestGateway.start(); GatewayStub.reset()
        TestGateway.login(ctx)
        // The token the login stored picks the account the lines are appended to.
        val acct = GatewayStub.accountByToken(SoulAccount.token(ctx))!!
        // 聊天记录：两句在 t 前后，一句在三小时后
        GatewayStub.append(acct, "user", "text", JSONObject().put("text", "我喜欢下雨天").put("epoch", t))
        GatewayStub.append(acct, "assistant", "text", JSONObject().put("text", "那我们一起听雨").put("epoch", t + 60_000))
        GatewayStub.append(acct, "assistant", "text", JSONObject().put("text", "晚安").put("epoch", t + 3 * 3600_000))
    }

    /**
     * Polls up to 5 s for any node whose text equals the argument.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The hub counts all three log lines; the stable-memory row fires the fourth callback.
     */
    @Test fun hubShowsCountsAndOpensLists() {
        var opened = ""
        rule.setContent { MemoryHubScreen({ opened = "back" }, { opened = "me" }, { opened = "ta" }, { opened = "stab" }, { opened = "log" }) }
        rule.waitUntil(5000) {
            rule.onAllNodes(hasText("完整度（聊天记录）") and hasText("3 条")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("TA 的稳定记忆").performClick()
        assertEquals("stab", opened)
    }

    /**
     * picked is (category, index); her lines form category 1, so 晚安, her second line, yields (1,
     * 1).
     */
    @Test fun logViewListsTheChatLogCategories() {
        var picked: Pair<Int, Int>? = null
        rule.setContent { MemoryScreen("ta", {}, { c, i -> picked = c to i }, SoulApi.CHAT_LOG_CATS, null) }
        waitFor("晚安")
        rule.onNodeWithText("我说的").assertExists(); rule.onNodeWithText("我喜欢下雨天").assertExists()
        rule.onNodeWithText("她说的").assertExists()
        rule.onNodeWithText("资料").assertDoesNotExist()   // 聊天记录视图不列 TA 自己的分类
        rule.onNodeWithText("晚安").performClick()
        assertEquals(1 to 1, picked)
    }

    /**
     * The log categories passed last join her list beside her own categories such as 资料, with only
     * my lines there, so 我喜欢下雨天 yields (1, 0).
     */
    @Test fun herListAddsTheChatLogCategoriesOfMyMemory() {
        var picked: Pair<Int, Int>? = null
        rule.setContent { MemoryScreen("ta", {}, { c, i -> picked = c to i }, null, SoulApi.CHAT_LOG_CATS) }
        waitFor("我喜欢下雨天")
        rule.onNodeWithText("资料").assertExists()
        rule.onNodeWithText("那我们一起听雨").assertDoesNotExist()   // 「我的」库里没有她说的
        rule.onNodeWithText("我喜欢下雨天").performClick()
        assertEquals(1 to 0, picked)
    }

    /**
     * Edits her first line (1, 0), saves, then returns to the log list, which must show the new
     * text next to the untouched 晚安.
     */
    @Test fun editedItemIsSavedAndShownAgain() {
        var list by mutableStateOf(false)
        rule.setContent {
            if (list) MemoryScreen("ta", {}, { _, _ -> }, SoulApi.CHAT_LOG_CATS, null)
            else MemoryItemScreen("ta", 1, 0, true) { list = true }
        }
        waitFor("那我们一起听雨")
        rule.onNode(hasSetTextAction()).performTextReplacement("那我们明天一起听雨")
        rule.onNodeWithText("保存").performClick()
        waitFor("已保存")
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("那我们明天一起听雨")
        rule.onNodeWithText("晚安").assertExists()
    }

    /**
     * Category 0 has no item 9, so the editor shows the not-found text and no save button.
     */
    @Test fun missingItemIsNotEditable() {
        rule.setContent { MemoryItemScreen("me", 0, 9, false) {} }
        waitFor("这条回忆不存在")
        rule.onNodeWithText("保存").assertDoesNotExist()
    }

    /**
     * The two lines a minute apart form one conversation of 2, and the late line one of 1; opening
     * the first passes its opening line's epoch, t, to SegmentScreen.
     */
    @Test fun collectionListsEachConversationOfTheLogAndOpensIt() {
        var seg by mutableStateOf(0L)
        rule.setContent { if (seg == 0L) CollectScreen({}, { seg = it }) else SegmentScreen(seg) {} }
        waitFor("我喜欢下雨天")
        rule.onNodeWithText("2 条", substring = true).assertExists()   // 三小时后的另成一段
        rule.onNodeWithText("1 条", substring = true).assertExists()
        rule.onNodeWithText("我喜欢下雨天").performClick()
        assertEquals(t, seg)
        waitFor("那我们一起听雨")
        rule.onNodeWithText("晚安").assertDoesNotExist()   // 三小时后的不在这一段
    }
}
