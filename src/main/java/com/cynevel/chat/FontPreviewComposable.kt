package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.FontPreviewScreen

// 字体预览页
class FontPreviewComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  /**
   * Navigation content entry point. The animation scope and back-stack entry are ignored.
   */
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val back = FontPreviewBackAction(nav)
    FontPreviewScreen(back)
  }
}
