/*
 * Adapts a file callback into an audio-player call that pairs the file's absolute path with the
 * message's duration in seconds.
 */
package com.cynevel.chat.ui

import java.io.File

class AudioFileOpenAction(private val onOpenAudioPlayer: (String, Int) -> Unit, private val message: ChatMessage) : (File?) -> Unit {
    override fun invoke(file: File?) {
        // A null file is ignored, so the player never opens without a path.
        if (file != null) onOpenAudioPlayer(file.absolutePath, message.durationSec)
    }
}
