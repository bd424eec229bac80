/*
 * Navigation destination content for the memory hub that builds five actions from nav and passes
 * them to MemoryHubScreen in its parameter order.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MemoryHubScreen

// 回忆汇总页
class MemoryHubComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val back = MemoryHubBackAction(nav); val onMe = MemoryHubMeAction(nav); val onTa = MemoryHubTaAction(nav)
    // No argument is read from the entry, so every action depends only on nav.
    val onTaStab = MemoryHubTaStabAction(nav); val onCompleteness = MemoryHubCompletenessAction(nav)
    MemoryHubScreen(back, onMe, onTa, onTaStab, onCompleteness)
  }
}
