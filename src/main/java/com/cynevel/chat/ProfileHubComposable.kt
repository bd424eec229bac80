/*
 * Navigation destination content for the me/TA hub that passes the who argument and a back action
 * built from nav to ProfileHubScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.ProfileHubScreen

// 我 / TA 汇总页
class ProfileHubComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Without a who argument the screen opens for "me".
    val who = entry.arguments?.getString("who") ?: "me"
    val back = ProfileHubBackAction(nav)
    ProfileHubScreen(who, back)
  }
}
