/*
 * Navigation destination content for the collect screen that ignores the animation scope and entry
 * and only wires nav-based actions into CollectScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.CollectScreen

// 收藏页
class CollectComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Fresh action objects are built on each call of invoke.
    val back = CollectBackAction(nav); val onItem = CollectItemAction(nav)
    CollectScreen(back, onItem)
  }
}
