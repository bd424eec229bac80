/*
 * Shows the audio player destination, reading a file path and a duration from the back-stack
 * entry's arguments and giving the screen a navigation action bound to this controller.
 */
package com.cynevel.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.AudioPlayerScreen

internal class AppNavAudioPlayer(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only a path containing "%2F" is decoded, so "a%2Fb.m4a" becomes "a/b.m4a". A missing
        // path gives "", and a missing or non-numeric duration gives 0.
        AudioPlayerScreen(entry.arguments?.getString("path")?.let { p -> if (p.contains("%2F")) Uri.decode(p) else p } ?: "", entry.arguments?.getString("dur")?.toIntOrNull() ?: 0, null, AudioPlayerNavAction(nav))
    }
}
