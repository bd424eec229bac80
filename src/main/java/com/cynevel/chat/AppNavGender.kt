/*
 * Shows the gender destination without reading the back-stack entry. The screen receives only a
 * navigation action that wraps the shared host controller.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.GenderScreen

internal class AppNavGender(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GenderScreen(GenderNavAction(nav))
    }
}
