package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MomentsScreen

// 朋友圈页
class MomentsComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  /**
   * Builds the back action from nav and hands it to the screen. The other
   * parameters are unused.
   */
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val back = MomentsBackAction(nav)
    MomentsScreen(back)
  }
}
