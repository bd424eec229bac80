package com.cynevel.chat.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Login hero backdrop: a vertical gradient with three soft radial blobs, scaled from a 390-wide layout. */
internal val authHeroBackdropDraw: DrawScope.() -> Unit = {
    drawRect(
        brush = Brush.verticalGradient(
            0f to weAuthHeroTop,
            0.42f to weAuthHeroMid,
            1f to weAuthHeroEnd,
        ),
    )
    val u = size.width / 390f
    drawCircle(
        brush = Brush.radialGradient(
            listOf(weAuthBlobMint, Color.Transparent),
            center = Offset(70f * u, 56f * u),
            radius = 140f * u,
        ),
        radius = 140f * u,
        center = Offset(70f * u, 56f * u),
    )
    drawCircle(
        brush = Brush.radialGradient(
            listOf(weAuthBlobBlue, Color.Transparent),
            center = Offset(330f * u, 188f * u),
            radius = 160f * u,
        ),
        radius = 160f * u,
        center = Offset(330f * u, 188f * u),
    )
    drawCircle(
        brush = Brush.radialGradient(
            listOf(weAuthGlow, Color.Transparent),
            center = Offset(210f * u, 286f * u),
            radius = 90f * u,
        ),
        radius = 90f * u,
        center = Offset(210f * u, 286f * u),
    )
}
