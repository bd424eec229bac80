/*
 * Plays voice messages with a single MediaPlayer, one clip at a time, because every play first
 * calls stop. playing is Compose state, so bubbles showing it recompose whenever a clip starts or
 * ends.
 */
package com.cynevel.chat.ui

import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 聊天里语音消息的播放：同一时间只放一条，放新的先停旧的。 */
object ChatVoicePlayer {
    private var player: MediaPlayer? = null

    /** 正在播放的路径或 URL；没有在放时为 null（语音气泡据此显示播放状态）。 */
    var playing: String? by mutableStateOf(null)
        private set

    /** 播放本地路径或 URL；放完自动停止。 */
    fun play(src: String) {
        stop()
        val mp = MediaPlayer()
        try {
            mp.setDataSource(src)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { stop() }
            mp.prepareAsync()
            player = mp
            // These are set only after prepareAsync has been accepted; the actual start happens
            // later in the prepared callback.
            playing = src
        } catch (e: Exception) {
            Log.w("ChatVoicePlayer", "play fail: $src", e)
            mp.release()
        }
    }

    fun stop() {
        // stop() can throw on a player that never started, so it is wrapped in runCatching while
        // release still runs.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        playing = null
    }
}
