/*
 * Navigation destination content for the graded memory list that reads side and view from the
 * entry and decides which of two extra directory lists receives the chat-log categories before
 * calling MemoryScreen.
 */
package com.cynevel.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MemoryScreen

// 分级回忆页：side 默认 ta，view 默认 all
class MemoryComposable(private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val side = entry.arguments?.getString("side") ?: "ta"
    val view = entry.arguments?.getString("view") ?: "all"
    val onBack = MemoryBackAction(nav)
    // side and view go on to the edit action along with nav.
    val onItem = MemoryEditAction(nav, side, view)
    // view=log → 传入聊天记录分类给 extraLogDirs；
    // side=ta 且 view 不是 log → 传入聊天记录分类给 extraMeDirs。
    val isLog = view == "log"
    val extraLogDirs =  if (isLog) SoulApi.CHAT_LOG_CATS else null
    // For example, side=me and view=all leave both lists null, while side=ta and view=log set only
    // extraLogDirs. One list needs isLog and the other needs !isLog, so the two are never set at
    // once.
    val extraMeDirs  =  if (side == "ta" && !isLog) SoulApi.CHAT_LOG_CATS else null
    MemoryScreen(side, onBack, onItem, extraLogDirs, extraMeDirs)
  }
}
