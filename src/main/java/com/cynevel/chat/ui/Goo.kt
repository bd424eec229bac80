/*
 * Draws the launch-screen goo animation in two parts. GooBlur paints soft radial-gradient balls
 * into one square bitmap that it reuses, and ball has an effect only inside a render draw block.
 * GooFrameHolder turns elapsed milliseconds into an orbit angle and an approach value.
 * rememberGooFrame advances the elapsed time on every frame and sets merged at the first overlap.
 * Callers read current() while drawing so that each change of time redraws.
 */
package com.cynevel.chat.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.abs

/** 启动页 goo：两个软边球（中心实、边缘渐隐的径向渐变）绕圈并靠拢。 */

/** 渐变停靠点：中心 → 边缘。 */
val GOO_STOPS = floatArrayOf(0f, 0.45f, 0.7f, 0.88f, 1f)

/**
 * Each palette has five colours, one for each GOO_STOPS entry, running from the opaque centre to a
 * fully transparent edge.
 */
val GOO_GREEN = listOf(
    Color(0xFF1FAF74), Color(0xFF3CC48A), Color(0xB366D6A8), Color(0x4D90E4C0), Color(0x00B8F0D8),
)
val GOO_BLUE = listOf(
    Color(0xFF3D8BD9), Color(0xFF5FA3E3), Color(0xB38BBCEB), Color(0x4DB2D4F2), Color(0x00D6E8F8),
)

/** 把若干软边球画进一张方形位图（复用同一张）。 */
class GooBlur {
    private var bitmap: Bitmap? = null
    private var canvas: android.graphics.Canvas? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 半径 [radius] 的球，外沿再延 [blur] 渐隐；只在 [render] 的 draw 里有效。 */
    fun ball(cx: Float, cy: Float, radius: Float, blur: Float, colors: IntArray, stops: FloatArray) {
        // Outside render the canvas is null, so the call is silently ignored.
        val c = canvas ?: return
        val r = radius + blur
        paint.shader = RadialGradient(cx, cy, r, colors, stops, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)
    }

    fun render(sizePx: Int, draw: (android.graphics.Canvas) -> Unit): ImageBitmap {
        // The bitmap is reused while the size is unchanged; a new size allocates a new bitmap and
        // keeps it for later calls.
        val bmp = bitmap?.takeIf { it.width == sizePx }
            ?: Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also { bitmap = it }
        // Each render starts from fully transparent pixels, so earlier frames do not build up.
        bmp.eraseColor(0)
        val c = android.graphics.Canvas(bmp)
        canvas = c
        // The finally block resets canvas even if draw throws, which keeps ball inert outside
        // render.
        try { draw(c) } finally { canvas = null }
        return bmp.asImageBitmap()
    }
}

/** 一帧：绕圈角度（度）与靠拢程度 approach（0 相距最远，1 重合）。 */
class GooFrame(val deg: Double, val approach: Float)

class GooFrameHolder internal constructor(private val loopMs: Long) {
    internal var elapsedMs by mutableLongStateOf(0L)

    /** 等待合并时两球相遇后为 true。 */
    var merged by mutableStateOf(false)
        internal set

    /** 在绘制阶段读取，经过时间变化即重绘。 */
    fun current(): GooFrame {
        val t = elapsedMs
        // 一圈 2.4 s；approach 在一个 loop 内先靠拢再分开（三角波），半个 loop 时重合。
        val deg = (t % ORBIT_MS) * 360.0 / ORBIT_MS
        // Example with loopMs 4000: at t = 1000 the phase is 0.25 and approach is 1 − |0.5 − 1| =
        // 0.5; at t = 2000 it is 1. At t = 600 the angle is 600·360/2400 = 90°.
        val phase = (t % loopMs).toFloat() / loopMs
        return GooFrame(deg, 1f - abs(2f * phase - 1f))
    }

    private companion object { const val ORBIT_MS = 2_400L }
}

/**
 * 驱动 goo 动画。[waitForMerge] 且 [logoReady] 时，两球第一次重合（半个 [loopMs]）即置 merged。
 */
@Composable
fun rememberGooFrame(logoReady: Boolean, waitForMerge: Boolean, loopMs: Long): GooFrameHolder {
    val holder = remember(loopMs) { GooFrameHolder(loopMs) }
    LaunchedEffect(holder, logoReady, waitForMerge) {
        // Subtracting the time already elapsed keeps the clock running on when a key change
        // restarts the effect, instead of jumping back to 0.
        val start = withFrameMillis { it } - holder.elapsedMs
        while (true) {
            val now = withFrameMillis { it }
            holder.elapsedMs = now - start
            // merged is only ever set to true here; this loop never clears it.
            if (waitForMerge && logoReady && holder.elapsedMs >= loopMs / 2) holder.merged = true
        }
    }
    return holder
}
