/*
 * Navigation destination content for segment details that passes the parsed ts argument and a back
 * action to SegmentScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.SegmentScreen

// 分段详情
class SegmentComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing or non-numeric ts yields 0L, so "12a" gives 0L.
    val ts = entry.arguments?.getString("ts")?.toLongOrNull() ?: 0L
    val back = SegmentBackAction(nav)
    SegmentScreen(ts, back)
  }
}
