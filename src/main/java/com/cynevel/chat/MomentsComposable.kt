package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MomentsScreen
import kotlin.jvm.functions.Function4

// 朋友圈页
class MomentsComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Builds the back action from nav and hands it, with the composer, to the screen. The other
   * parameters are unused.
   */
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    val back = MomentsBackAction(nav)
    MomentsScreen(back, composer)
  }
}
