package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.SegmentScreen
import kotlin.jvm.functions.Function4

// 分段详情
class SegmentComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
    // ts is parsed as a Long. A missing or non-numeric value becomes 0L; for example, "abc" gives
    // 0.
    val ts = entry.arguments?.getString("ts")?.toLongOrNull() ?: 0L
    val back = SegmentBackAction(nav)
    SegmentScreen(ts, back, composer)
  }
}
