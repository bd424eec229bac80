/*
 * Holds the app's shared look: named colors grouped by page, text styles, corner radii, a density
 * wrapper and the primary button. SoulDesignDensity rescales the dp unit so layouts drawn for a
 * 390dp-wide design fill any screen width. The styles and the button take their colors from the
 * values above, so changing a color here changes every page that uses it.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 浅薄荷绿主题：与窗口渐变 0xFFD2F5E6 → 0xFFFBFEFD 一致的颜色、字号与圆角。 */

// 文字与图标
val weTextTitle = Color(0xFF1B2B24)
val weTextRegular = Color(0xFF4A5A53)
val weTextSecondary = Color(0xFF6F7F78)
val weTextHint = Color(0xFF9AA8A2)
val weIconDark = Color(0xFF2B3A33)
val weWarnAction = Color(0xFFE0473C)
val weGreen = Color(0xFF1FAF74)

// 底色、卡片、按钮
val weBg = Color(0xFFF2F7F5)
val weCard = Color(0xFFFFFFFF)
val weShadow = Color(0x33204A3A)
val weBtnDisabled = Color(0xFFDDE5E1)
val weBtnDisabledText = Color(0xFF9AA8A2)

// 登录页
val weAuthInk = Color(0xFF1E3A30)
val weAuthInkText = Color(0xFFFFFFFF)
val weAuthUnderline = Color(0xFFDCE6E1)
val weAuthHeroTop = Color(0xFFD2F5E6)
val weAuthHeroMid = Color(0xFFE6F8F0)
val weAuthHeroEnd = Color(0xFFFBFEFD)
val weAuthBlobMint = Color(0x8087E3C0)
val weAuthBlobBlue = Color(0x6695C8F0)
val weAuthGlow = Color(0x80FFFFFF)

// 性别页
val weGenderTop = Color(0xFFD2F5E6)
val weGenderMid = Color(0xFFEAF8F2)
val weGenderBottom = Color(0xFFFBFEFD)
val weGenderInk = Color(0xFF1E3A30)

val weFontFamily: FontFamily = FontFamily.SansSerif

/**
 * These are aliases onto the flat color values, so primary always equals weGreen.
 */
object SoulColors {
    val primary = weGreen
    val ruleStrong = Color(0xFFCBD8D2)
    val textStrong = weTextTitle
}

/**
 * Each style carries weTextTitle or weTextRegular; callers change the color with copy, as the page
 * bar does.
 */
object WeTextStyle {
    val bigTitle = TextStyle(fontFamily = weFontFamily, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = weTextTitle)
    val rowTitle = TextStyle(fontFamily = weFontFamily, fontSize = 16.sp, color = weTextTitle)
    val caption = TextStyle(fontFamily = weFontFamily, fontSize = 12.sp, color = weTextRegular)
}

object WeDimens {
    val radiusBubble = 10.dp
    val radiusField = 8.dp
}

/** 页面按 390dp 宽的设计稿排版：把屏幕宽度映射为 390dp。 */
@Composable
fun SoulDesignDensity(content: @Composable () -> Unit) {
    // The display's pixel width is used, not LocalDensity, so the result does not depend on any
    // density an outer provider already set.
    val metrics = LocalContext.current.resources.displayMetrics
    val cur = LocalDensity.current
    // Example: a screen 1080 pixels wide gives 1080 / 390 ≈ 2.77 pixels per dp, so 390.dp spans
    // exactly the width. A width of 0 keeps the current density instead of producing zero.
    val density = if (metrics.widthPixels > 0) metrics.widthPixels / 390f else cur.density
    // fontScale is passed through, so the user's font size setting still scales sp text on top of
    // the new density.
    CompositionLocalProvider(LocalDensity provides Density(density, cur.fontScale)) { content() }
}

/** 主按钮：品牌绿实底白字。 */
@Composable
fun SoulPrimaryButton(text: String, onClick: () -> Unit) {
    // The 22dp radius is half the 44dp height, which gives fully round ends. clip comes before
    // background and clickable, so both the fill and the press ripple follow the pill. padding
    // comes after clickable, so the whole pill, padding included, takes the tap.
    Box(
        Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(weGreen)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text keeps rowTitle's font, trimmed to 15sp, with white set directly.
        Text(text, color = Color.White, style = WeTextStyle.rowTitle.copy(fontSize = 15.sp))
    }
}
