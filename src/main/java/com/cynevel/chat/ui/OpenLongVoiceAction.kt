/*
 * Opens a long voice message in the audio player after stopping any current voice playback. It
 * prefers a local file that still exists, then the remote URL. Otherwise it synthesizes the
 * message text and opens the resulting file.
 */
package com.cynevel.chat.ui

import android.content.Context
import com.cynevel.chat.SoulTts
import java.io.File

class OpenLongVoiceAction(private val message: ChatMessage, private val onOpenAudioPlayer: (String, Int) -> Unit, private val context: Context) : () -> Unit {
    override fun invoke() {
        ChatVoicePlayer.stop()
        val path = message.audioPath
        val url = message.audioUrl
        when {
            // A stale path whose file was deleted falls through to the URL branch.
            path != null && File(path).exists() -> onOpenAudioPlayer(path, message.durationSec)
            url != null -> onOpenAudioPlayer(url, message.durationSec)
            // No local file or URL: synthesize the text and open the resulting file
            else -> SoulTts.speak(message.text, context, AudioFileOpenAction(onOpenAudioPlayer, message))
        }
    }
}
