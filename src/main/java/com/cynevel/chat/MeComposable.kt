/*
 * Navigation destination content for the me screen that builds six action callbacks and passes
 * them in order to MeScreen. Five take only nav, and the export action also takes the injected
 * coroutine scope and context.
 */
package com.cynevel.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MeScreen
import kotlinx.coroutines.CoroutineScope

// 我的
class MeComposable(private val nav: NavHostController, private val scope: CoroutineScope, private val appCtx: Context) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onUserProfile = MeUserProfileAction(nav); val onFontPreview = MeFontPreviewAction(nav); val openCollect = MeCollectAction(nav)
    val onMoments = MeMomentsAction(nav); val onCozeSettings = MeSettingsAction(nav)
    // this.scope means the CoroutineScope field, because plain scope here is the
    // AnimatedContentScope parameter, which shadows it.
    val onExport = MeExportAction(this.scope, appCtx, nav)
    MeScreen(onUserProfile, onFontPreview, openCollect, onMoments, onCozeSettings, onExport)
  }
}
