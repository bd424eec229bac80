/*
 * Navigation destination content that passes the who argument and a back action built from nav to
 * AvatarScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.AvatarScreen

// 头像页
class AvatarComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing arguments bundle and a missing who key both fall back to "me".
    val who = entry.arguments?.getString("who") ?: "me"
    val back = AvatarBackAction(nav)
    AvatarScreen(who, back)
  }
}
