/*
 * Navigation destination content for editing one graded memory item that parses side, view, cat
 * and idx from the entry for MemoryItemScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MemoryItemScreen

// 分级回忆项编辑页
class MemoryItemComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val side = entry.arguments?.getString("side") ?: "ta"
    val view = entry.arguments?.getString("view") ?: "all"
    // cat and idx arrive as strings, and a missing or non-numeric value becomes 0, so "x" gives 0.
    val cat = entry.arguments?.getString("cat")?.toIntOrNull() ?: 0
    val idx = entry.arguments?.getString("idx")?.toIntOrNull() ?: 0
    val onBack = MemoryItemBackAction(side, view, nav)
    // The screen gets view only as a log flag, and the back action holds the full value.
    MemoryItemScreen(side, cat, idx, view == "log", onBack)
  }
}
