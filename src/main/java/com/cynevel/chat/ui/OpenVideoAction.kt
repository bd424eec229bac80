/*
 * Stops voice playback before opening the video player with the stored URL.
 */
package com.cynevel.chat.ui

class OpenVideoAction(private val onOpenVideoPlayer: (String) -> Unit, private val url: String) : () -> Unit {
    override fun invoke() { ChatVoicePlayer.stop(); onOpenVideoPlayer(url) }
}
