/*
 * Drives the sign-in pages against a test gateway and checks what ends up stored on the device.
 * Each test starts the gateway and renders either the full navigation at a given route or a single
 * screen. It types into the one text field, then compares the screen text with the gateway's
 * recorded SMS codes and accounts and with SoulAccount, SoulWechatId and SoulVoicePref. Waits poll
 * the semantics tree for up to ten seconds, since the screens reach the gateway in coroutines.
 */
package com.cynevel.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.GenderScreen
import com.cynevel.chat.ui.LoginScreen
import com.cynevel.chat.ui.SmsCodeScreen
import com.cynevel.chat.ui.SoulWechatId
import com.cynevel.chat.ui.maskPhone
import gateway.AccountRoutes
import gateway.GatewayStub
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class AccountTest {
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's own does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * This is the application context that the code under test also uses, so values the screens
     * write can be read back here.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The gateway starts before every test; errorsAreShownReadably starts it again at the end to
     * undo its changed gateway address.
     */
    @Before fun setUp() { TestGateway.start() }

    /**
     * Blocks until at least one node shows exactly t, and fails after ten seconds.
     */
    private fun waitText(t: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Takes the nodes whose text contains the resend label and passes when any of their text
     * values satisfies ok, so a test can tell the counting label from the bare one.
     */
    private fun waitLabel(ok: (String) -> Boolean) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText("重新发送", substring = true).fetchSemanticsNodes()
            .any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { ok(it.text) } == true }
    }
    /**
     * Each sign-in page under test has one editable field, so the node with a set-text action is
     * that field.
     */
    private fun field() = compose.onNode(hasSetTextAction())
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    /**
     * Reads a bundled avatar from the test assets so it can be compared byte by byte with files
     * the app writes.
     */
    private fun asset(name: String) = ctx.assets.open("avatars/$name").readBytes()

    @Test fun logsInBySmsCode() {
        compose.setContent { AppNav(startRoute = "auth") }
        field().performTextReplacement("13800000001")
        click("获取验证码")
        // The confirmation shows the number masked: the first three and last four digits stay, and
        // the middle four become stars.
        waitText("已发送至 138****0001")
        // Reads the code the gateway recorded for this number; the assertion fails if none was
        // sent.
        val code = AccountRoutes.smsCode("13800000001")!!
        // Picks a six-digit code that surely differs from the real one: 000000, or 111111 when
        // 000000 is the real code.
        field().performTextReplacement(if (code == "000000") "111111" else "000000")
        click("登 录")
        waitText("验证码错误或已失效")   // the gateway's own message
        // A wrong code must leave the app logged out.
        assertFalse(SoulAccount.isLoggedIn(ctx))
        field().performTextReplacement(code)
        click("登 录")
        // Reaching the gender page shows that the right code logged in.
        waitText("选择你的性别")   // a new account has no gender yet
        val a = GatewayStub.accountByToken(SoulAccount.token(ctx))!!
        // The stored username and uid must match the gateway account behind the stored token.
        assertEquals("13800000001" to a.uid, SoulAccount.username(ctx) to SoulAccount.uid(ctx))
        assertEquals("13800000001", SoulAccount.lastUsername(ctx))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun choosesGenderThenChats() {
        // A blank gender makes the gender page apply.
        TestGateway.login(ctx, "13800000002", gender = "")
        compose.setContent { AppNav(startRoute = "gender") }
        // Continue stays disabled until a gender is picked.
        compose.onNodeWithText("继续").assertIsNotEnabled()
        click("女生")
        compose.onNodeWithText("继续").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("输入消息").fetchSemanticsNodes().isNotEmpty() }   // the chat
        compose.onNodeWithContentDescription("返回").performClick()
        // The navigation animation runs on the test clock, so the clock is moved forward by hand
        // before the next page is checked.
        compose.mainClock.advanceTimeBy(1_000)   // the page change runs on the test clock
        compose.onNodeWithContentDescription("头像").assertExists()   // the me page decodes the avatar that the gender page wrote
        val a = GatewayStub.accountByToken(SoulAccount.token(ctx))!!
        // Picking female stores female for the user and male for the AI at the gateway. Locally it
        // sets a default name, the male_01 voice and both default avatars.
        assertEquals("female" to "male", a.gender to a.aiGender)
        assertEquals("female", SoulAccount.gender(ctx))
        assertEquals("小姐姐", SoulWechatId.myName(ctx))
        assertEquals("male_01", SoulVoicePref.voice(ctx))
        assertArrayEquals(asset("female_01.jpg"), SoulWechatId.myAvatar(ctx).readBytes())
        assertArrayEquals(asset("male_01.jpg"), SoulWechatId.herAvatar(ctx).readBytes())
    }

    @Test fun phoneMustBeElevenDigitsFromOne() {
        // A last number is saved so the prefill can be checked.
        SoulAccount.rememberUsername(ctx, "13900000009")
        val next = mutableListOf<Pair<String, Int>>()
        // The callback records the phone and the seconds the screen would navigate with.
        compose.setContent { LoginScreen { p, s -> next += p to s } }
        field().assertTextEquals("13900000009")   // last number prefilled
        // An empty field gets the fill-in prompt instead of a request.
        field().performTextReplacement("")
        click("获取验证码")
        compose.onNodeWithText("请填写手机号").assertExists()
        // Ten digits, and eleven digits starting with 2, are both refused, and the gateway records
        // no code for them.
        for (bad in listOf("1390000000", "23900000009")) {
            field().performTextReplacement(bad)
            click("获取验证码")
            compose.onNodeWithText("请输入正确的手机号").assertExists()
            assertNull(AccountRoutes.smsCode(bad))
        }
        // Non-digits are dropped as they are typed, so the dashes and the trailing letter leave
        // only the eleven digits.
        field().performTextReplacement("139-0000-0008x")
        field().assertTextEquals("13900000008")
        click("获取验证码")
        compose.waitUntil(10_000) { next.isNotEmpty() }
        // Exactly one navigation must happen, with a 60-second countdown.
        assertEquals(listOf("13900000008" to 60), next)
        assertNotNull(AccountRoutes.smsCode("13900000008"))
    }

    @Test fun codePageChecksLengthResendsAndSyncs() {
        val phone = "13800000005"
        // The account already holds a gender and both names at the gateway, so logging in must
        // copy them to the device.
        GatewayStub.newAccount(phone).apply { gender = "female"; aiGender = "male"; myName = "小鱼"; herName = "阿泽" }
        runBlocking { SoulAccount.sendSmsCode(ctx, phone) }
        var loggedIn = false
        // A 3-second countdown keeps the resend wait short.
        compose.setContent { SmsCodeScreen(phone, 3, { loggedIn = true }, {}) }
        waitLabel { it.startsWith("重新发送 ") }   // counting down
        compose.onNodeWithText("已发送至 138****0005").assertExists()
        // A string that is not eleven digits comes back unchanged.
        assertEquals("12345678", "12345678".maskPhone())
        // A seventh digit is cut off, so the field keeps six.
        field().performTextReplacement("1234567")
        field().assertTextEquals("123456")
        field().performTextReplacement("123")
        // Three digits keep login disabled.
        compose.onNodeWithText("登 录").assertIsNotEnabled()
        // Four seconds pass the 3-second countdown, so the bare resend label should appear.
        compose.mainClock.advanceTimeBy(4_000)
        waitLabel { it == "重新发送" }
        val first = AccountRoutes.smsCode(phone)
        click("重新发送")
        // The resend is confirmed when the gateway holds a different code.
        compose.waitUntil(10_000) { AccountRoutes.smsCode(phone) != first }
        // Reads the seconds out of the counting label; any value above 3 shows that the countdown
        // now comes from the gateway's answer, not from the starting argument.
        waitLabel { (it.removePrefix("重新发送 ").removeSuffix("s").toIntOrNull() ?: 0) > 3 }   // the gateway's 60 s
        field().performTextReplacement(AccountRoutes.smsCode(phone)!!)
        compose.onNodeWithText("登 录").assertIsEnabled().performClick()
        // loggedIn flips when the screen's success callback runs.
        compose.waitUntil(10_000) { loggedIn }
        assertEquals("female", SoulAccount.gender(ctx))
        assertEquals("小鱼" to "阿泽", SoulWechatId.myName(ctx) to SoulWechatId.herName(ctx))
    }

    @Test fun firstGenderChoiceKeepsUserChoices() {
        TestGateway.login(ctx, "13800000006", gender = "")
        SoulWechatId.setMyName(ctx, "阿明")
        // Her avatar is marked as touched without writing a file, so a default avatar written over
        // it would show up as an existing file.
        SoulWechatId.setAvatarTouched(ctx, isMe = false)
        var round by mutableStateOf(0)
        // key(round) rebuilds the screen after each finish, so the second choice starts from a
        // fresh page.
        compose.setContent { key(round) { GenderScreen { round++ } } }
        click("男生"); click("继续")
        compose.waitUntil(10_000) { round == 1 }
        // A name set before the first choice must survive it.
        assertEquals("阿明", SoulWechatId.myName(ctx))
        assertFalse(SoulWechatId.herAvatar(ctx).exists())
        assertArrayEquals(asset("male_01.jpg"), SoulWechatId.myAvatar(ctx).readBytes())
        // the same choice again changes nothing at the gateway, so nothing local is redone
        SoulVoicePref.setVoice(ctx, "female_02")
        // With the voice changed and the name cleared, any redo of the local defaults would
        // overwrite them, so both staying as set shows that none ran.
        SoulWechatId.setMyName(ctx, "")
        click("男生"); click("继续")
        compose.waitUntil(10_000) { round == 2 }
        assertEquals("female_02" to "", SoulVoicePref.voice(ctx) to SoulWechatId.myName(ctx))
    }

    @Test fun errorsAreShownReadably() {
        // A 400 shows the gateway's message, a 401 shows a fixed re-login message, and any other
        // exception shows a generic one.
        assertEquals("验证码错误", SoulAccount.friendlyError(SoulApi.ApiException(400, "验证码错误")))
        assertEquals("登录已失效，请重新登录", SoulAccount.friendlyError(SoulApi.ApiException(401, "")))
        assertEquals("出错了，请稍后再试", SoulAccount.friendlyError(IllegalStateException("x")))
        compose.setContent { LoginScreen { _, _ -> fail() } }
        System.setProperty("soulchat.gateway", "http://127.0.0.1:9")   // nothing listens there
        try {
            field().performTextReplacement("13900000007")
            click("获取验证码")
            // The awaited text is built from a bare IOException, so the page must show exactly the
            // generic network-failure message.
            waitText(SoulAccount.friendlyError(IOException()))
            assertEquals("", SoulAccount.lastUsername(ctx))   // not remembered on failure
        } finally { TestGateway.start() }
    }
}
