package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.FontPreviewScreen
import kotlin.jvm.functions.Function4

// 字体预览页
class FontPreviewComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Navigation content entry point. Only the composer is used; the animation scope, back-stack
   * entry and Int are ignored.
   */
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    val back = FontPreviewBackAction(nav)
    FontPreviewScreen(back, composer)
  }
}
