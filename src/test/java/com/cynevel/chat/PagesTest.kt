package com.cynevel.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynevel.chat.ui.AudioPlayerScreen
import com.cynevel.chat.ui.AvatarScreen
import com.cynevel.chat.ui.FontPreviewScreen
import com.cynevel.chat.ui.GardenScreen
import com.cynevel.chat.ui.MeScreen
import com.cynevel.chat.ui.MomentsScreen
import com.cynevel.chat.ui.ProfileHubScreen
import com.cynevel.chat.ui.RealFaceScreen
import com.cynevel.chat.ui.RechargeScreen
import com.cynevel.chat.ui.SoulWechatId
import com.cynevel.chat.ui.VideoPlayerScreen
import com.cynevel.chat.ui.VoiceCloneScreen
import gateway.GatewayStub
import gateway.PageRoutes
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PagesTest {
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's own does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * The application context that both the screens and SoulAccount use; its cache dir holds the
     * media files the tests write.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new PagesTest for each test method, so this list starts empty in every test.
     */
    private val nav = mutableListOf<String>()

    @Before fun setUp() { TestGateway.start(); GatewayStub.reset() }

    /**
     * Passes once at least count nodes carry exactly this text, and throws after 15 000 ms. A
     * count of 2 lets loggedOutPagesSayLogInFirst wait for the same prompt on two pages at once.
     */
    private fun waitText(t: String, count: Int = 1) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(t).fetchSemanticsNodes().size >= count
    }

    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    /**
     * Every page's back button is found by its content description "返回"; tapping it fires that
     * page's back callback.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test fun videoPlayerPlaysAndPauses() {
        // The 64 zero bytes are not a real video. The test only checks that the button label
        // switches between 播放 and 暂停.
        val f = File(ctx.cacheDir, "v.mp4").apply { writeBytes(ByteArray(64)) }
        compose.setContent { VideoPlayerScreen(f.path, "视频消息") { nav += "back" } }
        compose.onNodeWithText("视频消息").assertExists()
        click("播放"); waitText("暂停")
        click("暂停"); waitText("播放")
        back(); assertEquals(listOf("back"), nav)
    }

    @Test fun audioPlayerShowsDurationAndPlays() {
        val f = File(ctx.cacheDir, "a.wav").apply { writeBytes(gateway.TtsRoutes.wav(500)) }
        // The label's total comes from the 75 passed here, not from the file: 75 s is 1 min 15 s,
        // so the label reads 01:15, with the position at 00:00 before play.
        compose.setContent { AudioPlayerScreen(f.path, 75, null) { nav += "back" } }
        compose.onNodeWithText("00:00 / 01:15").assertExists()
        click("播放"); waitText("暂停")
        back(); assertEquals(listOf("back"), nav)
    }

    @Test fun rechargeBuysButStaysUnpaid() {
        TestGateway.login(ctx)
        compose.setContent { RechargeScreen {} }
        waitText("余额：0 分钟")
        compose.onNodeWithText("60 分钟").assertExists()
        // Tapping the ¥6 price places an order but does not pay it. The balance must still read 0
        // after the notice appears.
        click("¥6")
        waitText("订单未支付，余额未变")
        compose.onNodeWithText("余额：0 分钟").assertExists()
    }

    @Test fun gardenIsWateredOnTheGatewayAndLinksOut() {
        TestGateway.login(ctx)
        // The garden gets the stored token. Its callback passes a destination, so tapping the
        // moments link and then back should record "moments" then "back".
        compose.setContent { GardenScreen(SoulAccount.token(ctx), "小美") { nav += it } }
        compose.onNodeWithText("小美的花园").assertExists()
        waitText("已浇水 0 次")
        // The count is loaded from the gateway. One tap of 浇水 takes it from 0 to 1.
        click("浇水"); waitText("已浇水 1 次")
        click("她的朋友圈 ›"); back()
        assertEquals(listOf("moments", "back"), nav)
    }

    @Test fun momentsShowHerPosts() {
        TestGateway.login(ctx)
        val acct = GatewayStub.accountByToken(SoulAccount.token(ctx))!!
        // Puts a post at the head of the account's moments list on the gateway before the screen
        // is composed, so only the screen's own load can show it.
        PageRoutes.moments(acct).add(0, JSONObject().put("text", "去海边了").put("image", "").put("time", 0L))
        compose.setContent { MomentsScreen {} }
        waitText("去海边了")
    }

    @Test fun mePageShowsMeAndEveryRowFires() {
        SoulWechatId.setMyName(ctx, "阿明")
        compose.setContent {
            // The six callbacks are given in row order. The taps below follow the same order, so
            // nav must equal the tags in that order.
            MeScreen({ nav += "profile" }, { nav += "font" }, { nav += "collect" }, { nav += "moments" },
                { nav += "settings" }, { nav += "export" })
        }
        compose.onNodeWithText("阿明").assertExists()
        listOf("个人资料", "字体预览", "我的收藏", "她的朋友圈", "设置", "导出聊天记录").forEach(::click)
        assertEquals(listOf("profile", "font", "collect", "moments", "settings", "export"), nav)
    }

    @Test fun profileHubForMeAndHer() {
        // Logged in as male. TestGateway.login sends the opposite gender for her, so "me" shows 男
        // and "ta" shows 女.
        TestGateway.login(ctx, gender = "male")
        // This is snapshot state read inside setContent, so assigning "ta" below recomposes
        // ProfileHubScreen without setting the content again.
        var who by mutableStateOf("me")
        compose.setContent { ProfileHubScreen(who) {} }
        compose.onNodeWithText("我的资料").assertExists()
        waitText("性别：男")
        who = "ta"
        waitText("TA 的资料")   // the change from the test recomposes on the next frame
        waitText("性别：女")
    }

    @Test fun avatarIsReplacedFromThePickedImage() {
        val picked = File(ctx.cacheDir, "pick.png")
        picked.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    assertEquals("image/*", input)
                    dispatchResult(code, Uri.fromFile(picked))
                }
            }
        }
        // Providing the owner makes AvatarScreen's result launcher register with the fake registry
        // above.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { AvatarScreen("ta") {} } }
        click("更换头像")
        // No avatar file before: the image appears once the picked one is copied in.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
        // The stored avatar must match the picked PNG byte for byte.
        assertArrayEquals(picked.readBytes(), SoulWechatId.herAvatar(ctx).readBytes())
        // Checks avatarTouched with both arguments after the change: true must give false, and
        // false must give true.
        assertEquals(listOf(false, true), listOf(true, false).map { SoulWechatId.avatarTouched(ctx, it) })
    }

    @Test fun voiceCloneStoresHerVoiceAndSpeaksASample() {
        TestGateway.login(ctx)
        compose.setContent { VoiceCloneScreen {} }
        // The voice list comes from the gateway. Choosing 活泼女声 must store the id female_02 by the
        // time the click returns.
        waitText("活泼女声")
        click("活泼女声")
        assertEquals("female_02", SoulVoicePref.voice(ctx))
        click("试听")
        waitText("试听：活泼女声")
    }

    @Test fun realFaceShowsHerPhotosAndNavigates() {
        TestGateway.login(ctx)
        compose.setContent { RealFaceScreen { nav += it } }
        // The photos load from the gateway. The first one is found by its content description once
        // it appears.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("照片 1").fetchSemanticsNodes().isNotEmpty() }
        click("和她视频通话"); back()
        assertEquals(listOf("callscene", "back"), nav)
    }

    @Test fun fontPreviewShowsEachSize() {
        compose.setContent { FontPreviewScreen { nav += "back" } }
        listOf("大标题 24sp", "正文 16sp", "说明 12sp").forEach { compose.onNodeWithText(it).assertExists() }
        back(); assertEquals(listOf("back"), nav)
    }

    /** Logged out: a page's request is refused with the gateway's message; the garden without a token asks first. */
    @Test fun loggedOutPagesSayLogInFirst() {
        // Both pages sit in one Column with no login. Recharge's request is refused, and the
        // garden has a null token. That gives two 请先登录 prompts, and no ¥6 price may show.
        compose.setContent { Column { RechargeScreen {}; GardenScreen(null, "小美") {} } }
        waitText("请先登录", count = 2)
        compose.onAllNodesWithText("¥6").assertCountEquals(0)
    }
}
