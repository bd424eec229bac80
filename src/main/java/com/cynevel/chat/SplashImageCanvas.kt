/*
 * Draws two balls through the shared goo helper, mirrored about the centre point (half, half) by
 * the offset (sx, sy), with every size scaled by renderScale.
 */
package com.cynevel.chat

import android.graphics.Canvas
import com.cynevel.chat.ui.GOO_STOPS
import com.cynevel.chat.ui.GooBlur

internal class SplashImageCanvas(private val goo: GooBlur, private val half: Float, private val sx: Float, private val sy: Float, private val renderScale: Float, private val green: IntArray, private val blue: IntArray) : (Canvas) -> Unit {
    override operator fun invoke(cv: Canvas) {
        // With renderScale 2, the green ball gets 46 and the blue one 36, and both get 33 as the
        // following argument.
        goo.ball(half + sx, half + sy, 23f * renderScale, renderScale * 16.5f, green, GOO_STOPS)
        goo.ball(half - sx, half - sy, 18f * renderScale, renderScale * 16.5f, blue, GOO_STOPS)
    }
}
