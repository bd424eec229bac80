package com.cynevel.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.MeScreen
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function4

// 我的
class MeComposable(private val nav: NavHostController, private val scope: CoroutineScope, private val appCtx: Context) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, i: Int) {
    val onUserProfile = MeAction1(nav); val onFontPreview = MeAction2(nav); val openCollect = MeAction3(nav)
    val onMoments = MeAction4(nav); val onCozeSettings = MeAction5(nav)
    // The parameter named scope hides the CoroutineScope field, so this.scope is needed to pass
    // the coroutine scope instead of the AnimatedContentScope.
    val onExport = MeAction6(this.scope, appCtx, nav)
    MeScreen(onUserProfile, onFontPreview, openCollect, onMoments, onCozeSettings, onExport, composer)
  }
}
