/*
 * Shows the call scene destination. It reads no arguments from the back-stack entry and passes the
 * screen only a navigation action built on the host controller.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.CallSceneScreen

internal class AppNavCallScene(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CallSceneScreen(CallSceneNavAction(nav))
    }
}
