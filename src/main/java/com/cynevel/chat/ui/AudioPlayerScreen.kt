/*
 * Plays one audio path and shows elapsed and total time in whole seconds, a progress bar and a
 * play/pause button. The player is remembered per path, and running, total and pos are keyed to
 * that player, so all three start over when the path changes. A Player.Listener records whether
 * sound is actually playing and fills in the total once the player is ready. A coroutine keyed on
 * running polls the position every half second, but only while playback runs. The button flips
 * playWhenReady, and its label follows rememberPlayWhenReady rather than running.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.delay

/**
 * 音频播放页（长语音）：播放/暂停、进度条、时长 mm:ss。path 可以是本地文件路径或网址；
 * durationSec 为 0 时用播放器读到的时长。
 */
@Composable
fun AudioPlayerScreen(path: String, durationSec: Int, title: String?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on path, so recomposition reuses the same player and only a new path builds another.
    val player = remember(path) { pagePlayer(ctx, path) }
    val playing = rememberPlayWhenReady(player)
    var running by remember(player) { mutableStateOf(false) }
    // Starts from durationSec; the listener overwrites it only while it is 0 or below, so a
    // positive length from the caller is kept even if the player reports a different one.
    var total by remember(player) { mutableStateOf(durationSec) }
    var pos by remember(player) { mutableStateOf(0) }
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                running = isPlaying
                // The position is also read here because the polling loop stops as soon as running
                // turns false, which would otherwise leave pos up to half a second behind the real
                // stop point.
                pos = (player.currentPosition / 1000).toInt()
            }
            override fun onPlaybackStateChanged(state: Int) {
                // duration is in milliseconds and integer division drops the remainder, so 125900
                // ms shows as 125 s; the duration > 0 check skips the negative value the player
                // reports while the length is unknown.
                if (state == Player.STATE_READY && total <= 0 && player.duration > 0) total = (player.duration / 1000).toInt()
            }
        }
        player.addListener(l)
        // Removing the listener ties its lifetime to this player, so a player left behind by a
        // path change can no longer write into the new screen's state.
        onDispose { player.removeListener(l) }
    }
    // 播放中每半秒读一次进度
    LaunchedEffect(running) {
        // The effect restarts whenever running changes: the old loop is cancelled at its delay,
        // and a restart with false exits at once.
        while (running) {
            pos = (player.currentPosition / 1000).toInt()
            delay(500)
        }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(title ?: "语音", onBack)
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("${formatClock(pos)} / ${formatClock(total)}", style = WeTextStyle.bigTitle)
            Spacer(Modifier.height(16.dp))
            // For example, pos 30 with total 120 gives 0.25; coerceIn caps the bar at full when
            // pos passes a short durationSec, and a total of 0 shows an empty bar instead of
            // dividing by zero.
            LinearProgressIndicator(
                progress = if (total > 0) (pos.toFloat() / total).coerceIn(0f, 1f) else 0f,
                modifier = Modifier.fillMaxWidth(),
                color = weGreen,
                backgroundColor = weBtnDisabled,
            )
            Spacer(Modifier.height(32.dp))
            // The label reads playWhenReady, meaning the intent to play, so it says pause even
            // while the player is buffering and running is still false.
            SoulPrimaryButton(if (playing.value) "暂停" else "播放") { player.playWhenReady = !player.playWhenReady }
        }
    }
}
