/*
 * Turns each screen's navigation callbacks into small function objects bound to one
 * NavHostController, so screens receive plain lambdas rather than the controller. Most classes
 * only fix a fallback or a route on one of three open bases: BackAction goes back through backTo,
 * OpenRouteAction opens a fixed route, and RouteAction treats "back" as a back press and any other
 * string as a route. A few actions do extra work around navigation: routing after login by stored
 * gender, starting the chat session, pre-call cleanup, building the more-menu entries, and
 * exporting the chat log to a text file off the main thread.
 */
package com.cynevel.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.ChatSession
import com.cynevel.chat.ui.ChatStore
import com.cynevel.chat.ui.ChatVoicePlayer
import com.cynevel.chat.ui.SoulWechatId
import com.cynevel.chat.ui.warmUpCallAvatar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 各页面的导航动作：每个页面参数一个小类。 */

/** 返回：能退栈就退栈，否则只留 [fallback]（见 backTo）。 */
internal open class BackAction(private val nav: NavHostController, private val fallback: String) : () -> Unit {
    override fun invoke() { nav.backTo(fallback) }
}

/** 打开固定页面。 */
internal open class OpenRouteAction(private val nav: NavHostController, private val route: String) : () -> Unit {
    override fun invoke() { nav.navigate(route) }
}

/** 页面给出去处："back" 返回（兜底 [fallback]），其余为路由。 */
internal open class RouteAction(private val nav: NavHostController, private val fallback: String) : (String) -> Unit {
    /**
     * The literal "back" is reserved, so no real route may be named "back". For example,
     * ChatSelectAction("back") goes back with fallback "me", while ChatSelectAction("garden")
     * opens the garden.
     */
    override fun invoke(route: String) { if (route == "back") nav.backTo(fallback) else nav.navigate(route) }
}

// ── 登录、验证码、性别 ──
internal class LoginNavAction(private val nav: NavHostController) : (String, Int) -> Unit {
    /**
     * Both values go into the path unescaped. For example, an interval of 60 gives
     * "smscode/<phone>/60".
     */
    override fun invoke(phone: String, interval: Int) { nav.navigate("smscode/$phone/$interval") }
}

/** 登录成功：账号没有性别先去选性别，否则进聊天；登录页都清掉。 */
internal class SmsCodeLoggedInAction(private val appCtx: Context, private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Gender is read from local prefs, which loginBySms fills from the server reply. A blank
        // value sends the user to the gender screen first.
        val next = if (SoulAccount.gender(appCtx).isBlank()) "gender" else "chat"
        // Popping up to the graph id inclusively empties the whole back stack, so back from the
        // new screen cannot return to the login or code screens.
        nav.navigate(next) { popUpTo(nav.graph.id) { inclusive = true } }
    }
}

internal class SmsCodeBackAction(nav: NavHostController) : BackAction(nav, "auth")

internal class GenderNavAction(private val nav: NavHostController) : () -> Unit {
    /**
     * This clears the stack the same way as after login, so the gender screen cannot be reached by
     * back once a gender is chosen.
     */
    override fun invoke() { nav.navigate("chat") { popUpTo(nav.graph.id) { inclusive = true } } }
}

// ── 聊天 ──
/** 进入聊天页时启动进程级会话。 */
internal object ChatOpenAction : (Context) -> Unit {
    override fun invoke(ctx: Context) { ChatSession.start(ctx) }
}

/** 聊天是唯一一页时在它上面打开「我的」，从「我的」返回还回到聊天。 */
internal class ChatBackAction(private val nav: NavHostController) : BackAction(nav, "me") {
    /**
     * previousBackStackEntry is null when chat is the only entry. Navigating to "me" pushes it
     * above chat, so a later back from "me" pops to chat. Otherwise the ordinary back applies,
     * with "me" as the fallback.
     */
    override fun invoke() { if (nav.previousBackStackEntry == null) nav.navigate("me") else super.invoke() }
}

/** 通话前：停掉语音播放，预热通话形象。 */
internal class ChatCallAction(private val appCtx: Context) : () -> Unit {
    /**
     * This stops chat voice playback and warms up the avatar but does not navigate, so the call
     * screen has to be opened elsewhere.
     */
    override fun invoke() { ChatVoicePlayer.stop(); warmUpCallAvatar(appCtx) }
}

/** 打开视频播放页（地址编码进路由）。 */
internal class ChatOpenVideoAction(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(url: String) { nav.navigate("videoplayer/" + Uri.encode(url)) }
}

internal class ChatSelectAction(nav: NavHostController) : RouteAction(nav, "me")

/** 「更多」菜单：名称 → 路由。 */
internal class ChatMoreAction(private val appCtx: Context) : () -> List<Pair<String, String>> {
    /**
     * Each pair is (label, route). The garden label uses her stored name and falls back to "TA"
     * when the name is blank. The list is rebuilt on every call, so a changed name shows the next
     * time the menu is built.
     */
    override fun invoke(): List<Pair<String, String>> = listOf(
        SoulWechatId.herName(appCtx).ifBlank { "TA" } + "的花园" to "garden",
        "真人照片" to "realface",
        "声音克隆" to "voice",
        "回忆" to "memory",
        "TA的头像" to "avatar/ta",
        "充值" to "recharge",
    )
}

internal class ChatProfileAction(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(who: String) { nav.navigate("profileHub/$who") }
}

/** chat 消费了 launchCall=true 之后把它复位。 */
internal class AppNavLaunchEffect(private val launchCall: MutableState<Boolean>) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope is not used. The value is written only when it is true, which avoids a
     * redundant state write when the flag is already false.
     */
    override suspend fun invoke(scope: CoroutineScope) { if (launchCall.value) launchCall.value = false }
}

// ── 其他页面 ──
internal class RechargeNavAction(nav: NavHostController) : BackAction(nav, "chat")
internal class GardenNavAction(nav: NavHostController) : RouteAction(nav, "chat")
internal class RealFaceNavAction(nav: NavHostController) : RouteAction(nav, "chat")
internal class CallSceneNavAction(nav: NavHostController) : RouteAction(nav, "chat")
internal class VideoPlayerNavAction(nav: NavHostController) : BackAction(nav, "chat")
internal class AudioPlayerNavAction(nav: NavHostController) : BackAction(nav, "chat")
internal class MomentsBackAction(nav: NavHostController) : BackAction(nav, "chat")
internal class ProfileHubBackAction(nav: NavHostController) : BackAction(nav, "me")
internal class AvatarBackAction(nav: NavHostController) : BackAction(nav, "me")
internal class FontPreviewBackAction(nav: NavHostController) : BackAction(nav, "me")
internal class VoiceCloneBackAction(nav: NavHostController) : BackAction(nav, "chat")
internal class CollectBackAction(nav: NavHostController) : BackAction(nav, "me")
/**
 * A segment falls back to the collection list rather than to "me", so a back with no previous
 * entry lands one level up.
 */
internal class SegmentBackAction(nav: NavHostController) : BackAction(nav, "collect")

internal class CollectItemAction(private val nav: NavHostController) : (Long) -> Unit {
    /**
     * The timestamp becomes the last path segment. For example, 1700000000000 gives
     * "collectsegment/1700000000000".
     */
    override fun invoke(ts: Long) { nav.navigate("collectsegment/$ts") }
}

// 我的：资料、字体预览、收藏、朋友圈、设置（我的头像）
internal class MeUserProfileAction(nav: NavHostController) : OpenRouteAction(nav, "profileHub/me")
internal class MeFontPreviewAction(nav: NavHostController) : OpenRouteAction(nav, "fontpreview")
internal class MeCollectAction(nav: NavHostController) : OpenRouteAction(nav, "collect")
internal class MeMomentsAction(nav: NavHostController) : OpenRouteAction(nav, "moments")
internal class MeSettingsAction(nav: NavHostController) : OpenRouteAction(nav, "avatar/me")

/** 导出聊天记录：写成文本文件，提示文件位置。 */
internal class MeExportAction(
    private val scope: CoroutineScope,
    private val appCtx: Context,
    @Suppress("unused") private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // The session list is copied on the calling thread before the coroutine starts, so the IO
        // block works on a snapshot rather than the live list.
        val list = ChatSession.messages.toList()
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                // 聊天页还没启动会话时，导出本机存的聊天记录。
                val history = list.ifEmpty { ChatStore.load(appCtx) }
                // A new formatter is created for each export. SimpleDateFormat is not thread-safe,
                // and this one is used only inside this IO block.
                val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                // This uses app-specific external storage when it is available and internal files
                // otherwise. Neither location needs a storage permission.
                val dir = appCtx.getExternalFilesDir(null) ?: appCtx.filesDir
                // The millisecond timestamp in the name stops repeated exports from overwriting
                // each other.
                File(dir, "chat_export_${System.currentTimeMillis()}.txt").apply {
                    writeText(history.joinToString("\n") { m ->
                        val who = if (m.fromMe) "我" else "TA"
                        // The first matching flag wins, so a message flagged as both voice and
                        // image is written as voice. Only voice keeps its text; other media become
                        // a bracketed tag.
                        val what = when {
                            m.isVoice -> "[语音 ${m.durationSec}s] ${m.text}"
                            m.isImage -> "[图片]"
                            m.isSticker -> "[表情]"
                            m.isGif -> "[动图]"
                            m.isVideo -> "[视频]"
                            else -> m.text
                        }
                        "${at.format(Date(m.epoch))} $who: $what"
                    })
                }
            }
            // Toast has to be shown on the main thread. The file comes back as the result of the
            // IO withContext.
            withContext(Dispatchers.Main) {
                Toast.makeText(appCtx, "已导出到 ${file.absolutePath}", Toast.LENGTH_LONG).show()
            }
        }
    }
}

// 回忆：返回、我的、TA 的、TA 的稳定记忆、完整度（聊天记录视图）
internal class MemoryHubBackAction(nav: NavHostController) : BackAction(nav, "chat")
internal class MemoryHubMeAction(nav: NavHostController) : OpenRouteAction(nav, "memorylist/me/all")
internal class MemoryHubTaAction(nav: NavHostController) : OpenRouteAction(nav, "memorylist/ta/all")
internal class MemoryHubTaStabAction(nav: NavHostController) : OpenRouteAction(nav, "memorylist/ta/stab")
/**
 * The completeness view uses side "ta" with view "log", following the memorylist/<side>/<view>
 * route shape.
 */
internal class MemoryHubCompletenessAction(nav: NavHostController) : OpenRouteAction(nav, "memorylist/ta/log")

internal class MemoryBackAction(nav: NavHostController) : BackAction(nav, "memory")

internal class MemoryEditAction(
    private val nav: NavHostController,
    private val side: String,
    private val view: String,
) : (Int, Int) -> Unit {
    /**
     * For example, side "me", view "all", cat 2 and idx 0 give "memoryitem/me/all/2/0".
     */
    override fun invoke(cat: Int, idx: Int) { nav.navigate("memoryitem/$side/$view/$cat/$idx") }
}

/**
 * The fallback rebuilds the list route the item was opened from, so a back with no previous entry
 * returns to that same list.
 */
internal class MemoryItemBackAction(side: String, view: String, nav: NavHostController) :
    BackAction(nav, "memorylist/$side/$view")
