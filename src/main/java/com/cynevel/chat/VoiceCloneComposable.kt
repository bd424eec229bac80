package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.VoiceCloneScreen
import kotlin.jvm.functions.Function4

// 声音克隆页
class VoiceCloneComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Only the back action and the composer reach the screen. The scope, entry and Int are ignored.
   */
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    val back = VoiceCloneBackAction(nav)
    VoiceCloneScreen(back, composer)
  }
}
