package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.AvatarScreen
import kotlin.jvm.functions.Function4

// 头像页
class AvatarComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
    // A missing "who" argument opens the page for "me". Any other string is passed on unchecked.
    val who = entry.arguments?.getString("who") ?: "me"
    val back = AvatarBackAction(nav)
    AvatarScreen(who, back, composer)
  }
}
