/*
 * Shows the video player destination for a URL taken from the back-stack entry, with a fixed title
 * string and a navigation action.
 */
package com.cynevel.chat

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.VideoPlayerScreen

internal class AppNavVideoPlayer(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VideoPlayerScreen(entry.arguments?.getString("url")?.let { u -> if (u.contains("%2F") || u.contains("%3A")) Uri.decode(u) else u } ?: "", "\u89c6\u9891\u6d88\u606f", VideoPlayerNavAction(nav))
    }
}
