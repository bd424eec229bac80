package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.CollectScreen
import kotlin.jvm.functions.Function4

// 收藏页
class CollectComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    // Both actions are bound to nav. The screen takes the back action first, then the item action.
    val back = CollectBackAction(nav); val onItem = CollectItemAction(nav)
    CollectScreen(back, onItem, composer)
  }
}
