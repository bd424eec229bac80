/*
 * Shows the garden destination, passing it two values looked up through the application context
 * and a navigation action bound to the host controller.
 */
package com.cynevel.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.GardenScreen
import com.cynevel.chat.ui.SoulWechatId

internal class AppNavGarden(private val appCtx: Context, private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both context lookups run again on every recomposition of this destination, not once per
        // back-stack entry.
        GardenScreen(SoulAccount.token(appCtx), SoulWechatId.herName(appCtx), GardenNavAction(nav))
    }
}
