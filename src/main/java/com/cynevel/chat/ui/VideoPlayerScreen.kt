/*
 * Plays one video full-screen with a play/pause button. pagePlayer builds and prepares an
 * ExoPlayer for a web address or a local path. The screen remembers one player per url and draws
 * it into a SurfaceView. rememberPlayWhenReady mirrors the player's playWhenReady into Compose
 * state, rewinds the player when playback ends and releases it when it leaves composition or is
 * replaced.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/** 视频播放页：ExoPlayer 画到 SurfaceView 上，按钮播放/暂停。url 可以是网址或本地文件路径。 */
@Composable
fun VideoPlayerScreen(url: String, title: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on url: a new url builds a new player, and the DisposableEffect keyed on the old
    // player then releases the old one.
    val player = remember(url) { pagePlayer(ctx, url) }
    val playing = rememberPlayWhenReady(player)
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        SoulPageBar(title, onBack, color = Color.White)
        // The factory hands the new SurfaceView to the player as it is created; weight(1f) gives
        // the view all the height left between the bar and the button.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxWidth().weight(1f))
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // The click flips playWhenReady on the player itself; the label changes only through
            // the listener, not here.
            SoulPrimaryButton(if (playing.value) "暂停" else "播放") { player.playWhenReady = !player.playWhenReady }
        }
    }
}

/** 准备好 [pathOrUrl] 的播放器（有 :// 的当网址，其余当文件路径）。 */
internal fun pagePlayer(ctx: Context, pathOrUrl: String): ExoPlayer = ExoPlayer.Builder(ctx).build().apply {
    // Any string containing "://" is parsed as a URI, such as an https address; anything else,
    // such as "/data/v.mp4", becomes a file URI.
    val uri = if (pathOrUrl.contains("://")) Uri.parse(pathOrUrl) else Uri.fromFile(File(pathOrUrl))
    setMediaItem(MediaItem.fromUri(uri))
    // prepare starts loading at once, but playback begins only after playWhenReady is set to true.
    prepare()
}

/** 播放器的 playWhenReady 状态；播完回到开头停下；离开页面时释放播放器。 */
@Composable
internal fun rememberPlayWhenReady(player: ExoPlayer): MutableState<Boolean> {
    // Starts as false, matching the player's default playWhenReady, and after that only the
    // listener updates it.
    val playing = remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { playing.value = playWhenReady }
            override fun onPlaybackStateChanged(state: Int) {
                // pause sets playWhenReady to false, which the listener above turns into the play
                // label; seeking to 0 makes the next press start from the beginning.
                if (state == Player.STATE_ENDED) { player.pause(); player.seekTo(0) }
            }
        }
        player.addListener(l)
        // The listener is removed before release, and the player must not be used after this runs.
        onDispose { player.removeListener(l); player.release() }
    }
    return playing
}
