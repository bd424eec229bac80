package com.cynevel.chat

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import com.cynevel.chat.ui.SoulDesignDensity
import com.cynevel.chat.ui.warmUpCallAvatar
import com.cynevel.chat.ui.weAuthInk
import com.cynevel.chat.ui.weFontFamily

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colors = lightColors(primary = weAuthInk),
                typography = Typography(defaultFontFamily = weFontFamily)
            ) {
                // Computed once and kept across recompositions. Order matters: login and a blank
                // gender always win over a deep link or a `goto` extra.
                val startRoute = remember {
                    when {
                        !SoulAccount.isLoggedIn(this@MainActivity) -> "auth"
                        SoulAccount.gender(this@MainActivity).isBlank() -> "gender"
                        // Deep links with the app's own scheme open the recharge page.
                        intent?.data?.scheme == "soulchat" -> "recharge"
                        // A `goto` extra picks the start page; anything not in the
                        // allow-list falls back to chat.
                        else -> {
                            // With no `goto` extra the start page is chat.
                            val goto = intent?.getStringExtra("goto") ?: "chat"
                            if (goto in setOf("chat", "recharge", "moments",
                                    "me", "memory", "collect", "auth")) goto
                            else "chat"
                        }
                    }
                }
                val startInCall = remember { false }
                // startInCall is false here, so the splash always shows first; its onDone swaps in
                // AppNav.
                var showSplash by remember { mutableStateOf(!startInCall) }
                SoulDesignDensity {
                    if (showSplash) {
                        SplashImage(fade = true, fullscreen = true, onDone = { showSplash = false })
                    } else {
                        AppNav(startRoute = startRoute, startInCall = startInCall)
                    }
                }
            }
        }
        // Edge-to-edge with transparent system bars and dark bar glyphs.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        // This property exists only from API 29. Without it, the system may draw a contrast scrim
        // over the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Light appearance gives dark glyphs, so they stay readable on the light gradient.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Gradient window background shown behind the Compose content.
        window.setBackgroundDrawable(GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFD2F5E6.toInt(), 0xFFFBFEFD.toInt())
        ))
        // Asks for insets to be sent again now that the decor no longer fits system windows.
        window.decorView.requestApplyInsets()
        // Prewarm the in-call avatar shortly after startup.
        window.decorView.postDelayed({ warmUpCallAvatar(applicationContext) }, 2500)
    }
}
