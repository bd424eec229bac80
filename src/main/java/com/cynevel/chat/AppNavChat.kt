package com.cynevel.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.ChatScreen

/**
 * The same launchCall state object feeds both the screen's last argument and the launch effect.
 */
internal class AppNavChat(private val launchCall: MutableState<Boolean>, private val nav: NavHostController, private val appCtx: Context) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChatScreen(ChatOpenAction, ChatBackAction(nav), ChatCallAction(appCtx), ChatOpenVideoAction(nav), ChatSelectAction(nav), ChatMoreAction(appCtx), ChatProfileAction(nav), launchCall.value)
        // The remembered effect holds the state object, not this value, so it still reads the
        // current flag after recompositions.
        // The effect block is created once and re-run whenever the launch flag changes
        LaunchedEffect(launchCall.value, remember { AppNavLaunchEffect(launchCall) })
    }
}
