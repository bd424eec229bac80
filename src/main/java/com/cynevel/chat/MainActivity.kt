/*
 * Chooses a start page from the saved account state, the launching intent's deep-link scheme and a
 * `goto` extra, then shows the splash screen until its goo animation reports a merge and swaps in
 * the navigation host. The activity also sets up an edge-to-edge window with transparent bars and
 * a gradient background, and prewarms the call avatar after a delay. AppNav maps route strings to
 * screen builders that share one nav controller, the application context and a coroutine scope.
 * The chat screen alone also gets the call-launch flag. backTo pops the back stack, or resets the
 * whole graph to a fallback route when nothing is left to pop.
 */
package com.cynevel.chat

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cynevel.chat.ui.AuthHeroBackdrop
import com.cynevel.chat.ui.GooBlur
import com.cynevel.chat.ui.SoulDesignDensity
import com.cynevel.chat.ui.WeTextStyle
import com.cynevel.chat.ui.rememberGooFrame
import com.cynevel.chat.ui.warmUpCallAvatar
import com.cynevel.chat.ui.weAuthInk
import com.cynevel.chat.ui.weFontFamily
import com.cynevel.chat.ui.weTextHint
import com.cynevel.chat.ui.weTextTitle
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Content is set before the window is configured; everything after setContent only touches
     * window flags, the background and a posted task.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colors = lightColors(primary = weAuthInk),
                typography = Typography(defaultFontFamily = weFontFamily)
            ) {
                // Computed once and remembered, so a recomposition does not re-read the account or
                // intent. The branch order matters: a logged-out user gets "auth" even when opened
                // by a soulchat deep link, and a logged-in user with a blank gender gets "gender"
                // before any deep link or extra is looked at.
                val startRoute = remember {
                    when {
                        !SoulAccount.isLoggedIn(this@MainActivity) -> "auth"
                        SoulAccount.gender(this@MainActivity).isBlank() -> "gender"
                        // Deep links with the app's own scheme open the recharge page.
                        intent?.data?.scheme == "soulchat" -> "recharge"
                        // A `goto` extra picks the start page; anything not in the
                        // allow-list falls back to chat.
                        else -> {
                            val goto = intent?.getStringExtra("goto") ?: "chat"
                            // For example, goto = "garden" is not in the set and yields "chat",
                            // and a missing extra also yields "chat"; "auth" is allowed here even
                            // for a logged-in user.
                            if (goto in setOf("chat", "recharge", "moments",
                                    "me", "memory", "collect", "auth")) goto
                            else "chat"
                        }
                    }
                }
                val startInCall = remember { false }
                // startInCall is false here, so the splash always shows first; its onPlaybackExit
                // swaps in AppNav once the goo has merged.
                var showSplash by remember { mutableStateOf(!startInCall) }
                SoulDesignDensity {
                    if (showSplash) {
                        // Passing waitForPlayback = true makes the splash hold until the goo
                        // merges and use the 12-second loop; playbackReady is forwarded as
                        // logoReady.
                        SplashImage(waitForPlayback = true, playbackReady = true, onPlaybackExit = { showSplash = false })
                    } else {
                        AppNav(startRoute = startRoute, startInCall = startInCall)
                    }
                }
            }
        }
        // Edge-to-edge with transparent system bars and dark bar glyphs.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        // isNavigationBarContrastEnforced exists only from API 29 (Q), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Gradient window background shown behind the Compose content.
        window.setBackgroundDrawable(GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFD2F5E6.toInt(), 0xFFFBFEFD.toInt())
        ))
        // Asks for insets to be dispatched again now that the decor no longer fits system windows.
        window.decorView.requestApplyInsets()
        // Prewarm the in-call avatar shortly after startup.
        window.decorView.postDelayed({ warmUpCallAvatar(applicationContext) }, 2500)
    }
}

private const val BOOT_DIRECT_INTO_CALL = false

/** 启动页：标题文字与 goo 动画；waitForPlayback 时合并完成后回调 onPlaybackExit。 */
@Composable
fun SplashImage(
    waitForPlayback: Boolean = false,
    playbackReady: Boolean = false,
    onPlaybackExit: () -> Unit = {},
) {
    // loopMs is 12 000 ms when waiting for the merge, otherwise 3 600 000 ms (one hour).
    val gooFrame =
        rememberGooFrame(
            logoReady = playbackReady,
            waitForMerge = waitForPlayback,
            loopMs = if (waitForPlayback) 12_000L else 3_600_000L,
        )
    // The effect below is keyed only on merged, so this keeps it calling the latest callback
    // without restarting when the lambda changes.
    val onExit by rememberUpdatedState(onPlaybackExit)
    // The effect reruns each time merged changes. When it turns true while waiting, delay(16)
    // leaves about one 60 Hz frame before exiting.
    LaunchedEffect(gooFrame.merged) {
        if (gooFrame.merged && waitForPlayback) {
            delay(16)
            onExit()
        }
    }
    // One GooBlur instance is kept across recompositions and handed to the drawer each frame.
    val gooBlur = remember { GooBlur() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val logoSize = 347.dp
        AuthHeroBackdrop(heroHeight = logoSize)
        // Margins scale with the available space. On an 800 × 400 dp screen, wTop = 49.6 dp and
        // wLeft = 30.8 dp.
        val wTop = maxHeight * 0.062f
        val wLeft = maxWidth * 0.077f
        Text(
            "DeepTalk",
            Modifier.align(Alignment.TopStart).padding(start = wLeft, top = wTop),
            color = weTextTitle,
            style = WeTextStyle.caption.copy(fontSize = 12.sp, letterSpacing = 4.4.sp),
        )
        // The first title line sits at 25.8% of the height and the second 4.3% lower. On an 800 dp
        // screen, that is 206.4 dp and 240.8 dp.
        val titleY1 = maxHeight * 0.258f
        val titleLineGap = maxHeight * 0.043f
        Text(
            "和你的影子",
            Modifier
                .align(Alignment.TopStart)
                .padding(start = wLeft)
                .offset(y = titleY1),
            color = weTextTitle,
            style = WeTextStyle.bigTitle.copy(
                fontSize = 29.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 6.6.sp,
            ),
        )
        Text(
            "谈一谈",
            Modifier
                .align(Alignment.TopStart)
                .padding(start = wLeft)
                .offset(y = titleY1 + titleLineGap),
            color = weTextTitle,
            style = WeTextStyle.bigTitle.copy(
                fontSize = 29.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 6.6.sp,
            ),
        )
        // Declared after the titles, so the goo frame is painted over them, while the tagline
        // below is painted over the goo.
        Canvas(Modifier.fillMaxSize(), onDraw = SplashImageDrawer(gooFrame, gooBlur))
        Text(
            "talk to your shadow",
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .offset(y = -(maxHeight * 0.045f)),
            color = weTextHint,
            textAlign = TextAlign.Center,
            style = WeTextStyle.caption.copy(fontSize = 12.sp),
        )
    }
}

@Composable
fun AppNav(startRoute: String = "chat", startInCall: Boolean = false) {
    // One controller is shared by every destination, so all screens navigate within the same back
    // stack.
    val nav = rememberNavController()
    // Seeded from startInCall only on first composition. Later changes to the parameter are
    // ignored; AppNavChat holds the state object and clears it once the chat consumed it.
    val launchCall = remember { mutableStateOf(startInCall) }
    // The context and a scope tied to AppNav's composition are captured once and passed to the
    // screens that need them.
    val appCtx = LocalContext.current
    val scope = rememberCoroutineScope()

    // startRoute must name a declared route. Every allow-listed goto value and "gender" are
    // declared below.
    NavHost(nav, startDestination = startRoute) {
        // Each builder returns a content function, which is invoked with the destination's scope
        // and its NavBackStackEntry.
        composable("fontpreview") { FontPreviewComposable(nav)(this, it) }
        composable("auth") { AppNavLogin(nav)(this, it) }
        // Brace segments are path arguments, so a value containing '/' must be encoded to match
        // routes such as videoplayer/{url} or audioplayer/{path}/{dur}.
        composable("smscode/{phone}/{sec}") { AppNavSmsCode(appCtx, nav)(this, it) }
        composable("gender") { AppNavGender(nav)(this, it) }
        composable("recharge") { AppNavRecharge(nav)(this, it) }
        // Only the chat screen receives launchCall and can therefore read and clear it.
        composable("chat") { AppNavChat(launchCall, nav, appCtx)(this, it) }
        composable("garden") { AppNavGarden(appCtx, nav)(this, it) }
        composable("videoplayer/{url}") { AppNavVideoPlayer(nav)(this, it) }
        composable("audioplayer/{path}/{dur}") { AppNavAudioPlayer(nav)(this, it) }
        composable("moments") { MomentsComposable(nav)(this, it) }
        composable("me") { MeComposable(nav, scope, appCtx)(this, it) }
        composable("profileHub/{who}") { ProfileHubComposable(nav)(this, it) }
        composable("avatar/{who}") { AvatarComposable(nav)(this, it) }
        composable("memory") { MemoryHubComposable(nav)(this, it) }
        composable("memorylist/{side}/{view}") { MemoryComposable(nav)(this, it) }
        composable("memoryitem/{side}/{view}/{cat}/{idx}") { MemoryItemComposable(nav)(this, it) }
        composable("collect") { CollectComposable(nav)(this, it) }
        composable("collectsegment/{ts}") { SegmentComposable(nav)(this, it) }
        composable("voice") { VoiceCloneComposable(nav)(this, it) }
        composable("realface") { AppNavRealFace(nav)(this, it) }
        composable("callscene") { AppNavCallScene(nav)(this, it) }
    }
}

/** 返回上一页（栈空时兜底回去处）。 */
internal fun NavHostController.backTo(route: String) {
    // popBackStack returns false when there is nothing to pop. In that case route is navigated to
    // with the whole graph popped inclusively, so it becomes the only entry. For example,
    // backTo("chat") from a screen opened directly at start leaves just chat.
    if (!popBackStack()) navigate(route) { popUpTo(graph.id) { inclusive = true } }
}
