/*
 * Shows the SMS code destination, reading a phone number and a seconds value from the entry and
 * passing separate actions for completed login and for going back.
 */
package com.cynevel.chat

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cynevel.chat.ui.SmsCodeScreen

internal class AppNavSmsCode(private val appCtx: Context, private val nav: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric "sec" such as "abc" falls back to 60, while "30" gives 30. A
        // missing phone becomes an empty string.
        SmsCodeScreen(entry.arguments?.getString("phone") ?: "", entry.arguments?.getString("sec")?.toIntOrNull() ?: 60, SmsCodeLoggedInAction(appCtx, nav), SmsCodeBackAction(nav))
    }
}
