package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.VoiceCloneScreen

// 声音克隆页
class VoiceCloneComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  /**
   * Only the back action reaches the screen. The scope and entry are ignored.
   */
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val back = VoiceCloneBackAction(nav)
    VoiceCloneScreen(back)
  }
}
