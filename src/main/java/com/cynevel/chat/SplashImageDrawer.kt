/*
 * Each draw call reads the current goo frame, sizes a square bitmap from the canvas width and a
 * density capped at 1.45, and offsets the goo's center along the frame's angle. The offset shrinks
 * as the frame's approach value nears 1. GooBlur renders that bitmap through SplashImageCanvas
 * with green inner and blue outer colors. The bitmap is then stretched onto a larger square
 * positioned from both canvas dimensions.
 */
package com.cynevel.chat

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.cynevel.chat.ui.GOO_BLUE
import com.cynevel.chat.ui.GOO_GREEN
import com.cynevel.chat.ui.GooBlur
import com.cynevel.chat.ui.GooFrameHolder

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws the splash goo image: renders it at a density-capped size and
 * scales it onto the canvas, positioned relative to the canvas size.
 */
internal class SplashImageDrawer(
    private val gooFrame: GooFrameHolder,
    private val goo: GooBlur,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val frame = gooFrame.current()
        val sw = drawScope.size.width
        val d = drawScope.density
        val scale = sw * 0.94f / (d * 360f)
        val w = d.coerceAtMost(1.45f) * scale
        // For example, width 1080 at density 3 gives scale 0.94, w 1.363 and a 371-pixel bitmap,
        // while the on-screen square is 767 pixels.
        val imgsz = (w * 272f).roundToInt()
        // A zero-width or tiny canvas skips drawing entirely.
        if (imgsz <= 1) return
        val half = imgsz / 2f
        // Subtracting 90 makes 0 degrees point straight up in y-down screen coordinates.
        val ang = Math.toRadians(frame.deg - 90.0)
        val t = 1f - frame.approach
        // An approach of 1 centers the goo, and an approach of 0 pushes it 150·w away.
        val dist = t * 150f * w
        val cx = (cos(ang) * dist * 0.5).toFloat()
        val cy = (sin(ang) * dist * 0.5).toFloat()
        // Reads indices 0 to 4, so GOO_GREEN and GOO_BLUE must each hold at least five colors.
        val colsInner = IntArray(5) { GOO_GREEN[it].toArgb() }
        val colsOuter = IntArray(5) { GOO_BLUE[it].toArgb() }
        val img = goo.render(
            imgsz,
            SplashImageCanvas(goo, half, cx, cy, w, colsInner, colsOuter),
        )
        // On-screen size uses the full density, the rendered bitmap the capped one
        val overlaySize = (d * 272f * scale).roundToInt()

        val iconCenterY = drawScope.size.height * 0.395f + drawScope.size.width * 0.4418f
        val iconCenterX = drawScope.size.width / 2f
        val overlayHalf = overlaySize / 2f

        drawScope.drawImage(
            image = img,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(imgsz, imgsz),
            dstOffset = IntOffset(
                (iconCenterX - overlayHalf).roundToInt(),
                (iconCenterY - overlayHalf).roundToInt(),
            ),
            dstSize = IntSize(overlaySize, overlaySize),
            filterQuality = FilterQuality.Low,
        )
    }
}
