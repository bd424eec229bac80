/*
 * Registers the lip-sync frame table for fetching through AnimPack and gives CallLabVideo a clock
 * that reads clockMs.
 */
package com.cynevel.chat.ui

import android.content.Context

/** 口型数据:口型叠加层用的口型帧表,和通话动画一样按名字从网关取来缓存(见 [AnimPack])。 */
object LipData {
    const val NAME = "口型数据"

    fun ensure(ctx: Context) { AnimPack.ensure(ctx, NAME) { } }
}

/** 口型音频:口型时钟跟随她说话音频的播放位置(ms);没有在放的音频时为 -1,不画口型。 */
object LipAudio {
    @Volatile var clockMs = -1L

    fun ensure(ctx: Context) { CallLabVideo.setLipClock { clockMs } }
}
