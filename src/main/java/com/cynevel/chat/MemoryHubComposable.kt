package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MemoryHubScreen
import kotlin.jvm.functions.Function4

// 回忆汇总页
class MemoryHubComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    // The arguments are positional. Their order here must match MemoryHubScreen: back, me, ta,
    // ta-stab, then completeness.
    val back = MemoryHubAction1(nav); val onMe = MemoryHubAction2(nav); val onTa = MemoryHubAction3(nav)
    val onTaStab = MemoryHubAction4(nav); val onCompleteness = MemoryHubAction5(nav)
    MemoryHubScreen(back, onMe, onTa, onTaStab, onCompleteness, composer)
  }
}
