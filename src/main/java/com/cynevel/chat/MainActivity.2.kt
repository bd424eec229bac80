package com.cynevel.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cynevel.chat.ui.AuthHeroBackdrop
import com.cynevel.chat.ui.GooBlur
import com.cynevel.chat.ui.WeTextStyle
import com.cynevel.chat.ui.rememberGooFrame
import com.cynevel.chat.ui.weTextHint
import com.cynevel.chat.ui.weTextTitle
import kotlinx.coroutines.delay

private const val BOOT_DIRECT_INTO_CALL = false

/** 启动页：标题文字与 goo 动画；waitForPlayback 时合并完成后回调 onPlaybackExit。 */
@Composable
fun SplashImage(
    waitForPlayback: Boolean = false,
    playbackReady: Boolean = false,
    onPlaybackExit: () -> Unit = {},
) {
    val audioEnd =
        rememberGooFrame(
            logoReady = playbackReady,
            waitForMerge = waitForPlayback,
            loopMs = if (waitForPlayback) 12_000L else 3_600_000L,
        )
    // Holds the latest onPlaybackExit so the effect below, keyed only on merged, calls the current
    // callback without restarting when the caller passes a new lambda.
    val onExit by rememberUpdatedState(onPlaybackExit)
    LaunchedEffect(audioEnd.merged) {
        if (audioEnd.merged && waitForPlayback) {
            // Waits 16 ms, about one frame at 60 Hz, before leaving. The effect reruns only when
            // merged changes, so onExit fires at most once per flip to true.
            delay(16)
            onExit()
        }
    }
    val gooBlur = remember { GooBlur() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val logoSize = 347.dp
        AuthHeroBackdrop(logoSize = logoSize)
        // Insets scale with the container. On an 800 dp tall screen, wTop is 49.6 dp.
        val wTop = maxHeight * 0.062f
        val wLeft = maxWidth * 0.077f
        Text(
            "DeepTalk",
            Modifier.align(Alignment.TopStart).padding(start = wLeft, top = wTop),
            color = weTextTitle,
            style = WeTextStyle.caption.copy(fontSize = 12.sp, letterSpacing = 4.4.sp),
        )
        val titleY1 = maxHeight * 0.258f
        // The second title line sits this far below the first: 34.4 dp at 800 dp height.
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
        // Declared after the title texts, so the goo layer draws over them but under the bottom
        // caption.
        Canvas(Modifier.fillMaxSize(), onDraw = splashCanvasDraw(audioEnd, gooBlur))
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
    val nav = rememberNavController()
    // Seeded from startInCall only on first composition. Later changes to the parameter are
    // ignored, and ChatScreen updates it through the setter passed below.
    var launchCall by remember { mutableStateOf(startInCall) }
    val appCtx = LocalContext.current
    val scope = rememberCoroutineScope()

    /** 返回上一页（栈空时兜底回去处）。 */
    fun backTo(route: String) {
        // popBackStack returns false when nothing can be popped. In that case route is opened with
        // the whole graph cleared (inclusive), so it becomes the only entry.
        if (!nav.popBackStack()) nav.navigate(route) { popUpTo(nav.graph.id) { inclusive = true } }
    }

    NavHost(nav, startDestination = startRoute) {
        composable("fontpreview") { FontPreviewScreen(nav) }
        composable("auth") { AuthScreen(nav) }
        composable("smscode/{phone}/{sec}") { SmsCodeScreen(appCtx, nav) }
        composable("gender") { GenderScreen(nav) }
        composable("recharge") { RechargeScreen(nav) }
        composable("chat") { ChatScreen(launchCall, { launchCall = it }, nav, appCtx) }
        composable("garden") { GardenScreen(appCtx, nav) }
        composable("videoplayer/{url}") { VideoPlayerScreen(nav) }
        composable("audioplayer/{path}/{dur}") { AudioPlayerScreen(nav) }
        composable("moments") { MomentsScreen(nav) }
        composable("me") { MeScreen(nav, scope, appCtx) }
        composable("profileHub/{who}") { ProfileHubScreen(nav) }
        composable("avatar/{who}") { AvatarScreen(nav) }
        composable("memory") { MemoryScreen(nav) }
        composable("memorylist/{side}/{view}") { MemoryListScreen(nav) }
        composable("memoryitem/{side}/{view}/{cat}/{idx}") { MemoryItemScreen(nav) }
        composable("collect") { CollectScreen(nav) }
        composable("collectsegment/{ts}") { CollectSegmentScreen(nav) }
        composable("voice") { VoiceScreen(nav) }
        composable("realface") { RealFaceScreen(nav) }
        composable("callscene") { CallSceneScreen(nav) }
    }
}
