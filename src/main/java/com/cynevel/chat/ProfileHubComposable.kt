package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.ProfileHubScreen
import kotlin.jvm.functions.Function4

// 我 / TA 汇总页
class ProfileHubComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
    // If the "who" argument is missing, it falls back to "me". This keeps the screen from ever
    // receiving null.
    val who = entry.arguments?.getString("who") ?: "me"
    val back = ProfileHubBackAction(nav)
    ProfileHubScreen(who, back, composer)
  }
}
