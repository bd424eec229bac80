/*
 * Drives a GLSurfaceView for the call avatar with two slots. On each new EGL context it creates
 * one SurfaceTexture per slot and hands it to onTexture on the main handler. On each frame it
 * latches newly arrived frames and advances each slot's position. The main thread writes Feed
 * fields and colours through volatile setters while the render thread reads them, and FrameClock
 * carries the player's release schedule across that boundary under a lock.
 */
package com.cynevel.chat.ui

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * 通话形象的 GL 渲染器 —— 替身(stand-in)。真正的渲染器(两槽视频按 alpha 混合、口型叠加)
 * 不在这里实现;这里只做 CallLabVideo 依赖的部分:每槽建一块 SurfaceTexture 交给回调,
 * 每帧取新纹理并更新各槽的 feeds(hasFrame、texNs、posMs),背景按 setBackdrop 的上下两色清屏。
 * 不画视频画面,也不画口型。
 */
class AnimGlRenderer(
    private val main: Handler,
    private val onTexture: (Int, SurfaceTexture, Int) -> Unit,   // (槽, 纹理, GL 纹理 id),在 main 上调用
) : GLSurfaceView.Renderer {

    /** 一槽的帧时钟:播放器推入 (释放时间 ns, 显示时间戳 us),按当前时间取正在显示那帧的时间戳。 */
    class FrameClock {
        private val q = ArrayDeque<LongArray>()
        private var shownUs = -1L

        @Synchronized fun push(releaseNs: Long, ptsUs: Long) {
            q.addLast(longArrayOf(releaseNs, ptsUs))
            // At most 64 pending entries are kept. The oldest is dropped, so a clock that is never
            // queried cannot grow without bound.
            if (q.size > 64) q.removeFirst()
        }
        @Synchronized fun clear() { q.clear(); shownUs = -1L }

        /** nowNs 时已到释放时间的最后一帧的时间戳(us);还没有帧时 -1。 */
        @Synchronized fun ptsAt(nowNs: Long): Long {
            // This consumes every entry whose release time has passed and keeps the last one's
            // timestamp. For example, releases at 10, 20 and 30 with nowNs 25 leave the second
            // entry's pts.
            while (q.isNotEmpty() && q.first()[0] <= nowNs) shownUs = q.removeFirst()[1]
            return shownUs
        }
    }

    /** 一槽的画面状态(主线程写,渲染线程读)。 */
    class Feed {
        @Volatile var alpha = 0f
        @Volatile var hasFrame = false
        @Volatile var texNs = 0L
        @Volatile var name = ""
        @Volatile var posMs = 0L
        val clock = FrameClock()
        @Volatile internal var texture: SurfaceTexture? = null
        @Volatile internal var fresh = false
    }

    val feeds = List(2) { Feed() }

    /**
     * Colours are packed ARGB; clearHalf ignores the alpha byte.
     */
    @Volatile private var top = 0xFFD2D6DD.toInt()
    @Volatile private var bottom = 0xFFF6F7FA.toInt()
    @Volatile private var lipOn = true
    @Volatile private var lipLeadMs = 0
    @Volatile private var lipClockMs = -1L
    private var width = 0
    private var height = 0

    fun setBackdrop(top: Int, bottom: Int) { this.top = top; this.bottom = bottom }
    fun setLipEnabled(on: Boolean) { lipOn = on }
    fun setLipLeadMs(ms: Int) { lipLeadMs = ms }
    fun setLipClockMs(ms: Long) { lipClockMs = ms }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // 新的 EGL 上下文:每槽一块新纹理,旧的 SurfaceTexture 在换上新的之后释放。
        val ids = IntArray(2)
        GLES20.glGenTextures(2, ids, 0)
        for (i in 0..1) {
            val f = feeds[i]
            val st = SurfaceTexture(ids[i])
            // The listener may fire on another thread, so it only sets a flag. updateTexImage has
            // to run on the GL thread in onDrawFrame.
            st.setOnFrameAvailableListener { f.fresh = true }
            val old = f.texture
            f.texture = st; f.hasFrame = false
            // The old texture is released on main after onTexture, so the new surface is handed
            // over before the old one goes away.
            main.post { onTexture(i, st, ids[i]); old?.release() }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        this.width = width; this.height = height
    }

    override fun onDrawFrame(gl: GL10?) {
        // GL 的 y 轴朝上:上半屏是 [height/2, height)。
        clearHalf(top, height / 2, height - height / 2)
        clearHalf(bottom, 0, height / 2)
        val now = System.nanoTime()
        for (f in feeds) {
            val st = f.texture ?: continue
            if (f.fresh) {
                f.fresh = false
                // When updateTexImage throws, the frame is skipped and hasFrame and texNs keep
                // their previous values.
                try { st.updateTexImage(); f.texNs = st.timestamp; f.hasFrame = true } catch (_: Exception) {}
            }
            val pts = f.clock.ptsAt(now)
            // Until a frame is released, ptsAt returns -1 and posMs keeps its previous value.
            if (pts >= 0) f.posMs = pts / 1000
        }
    }

    private fun clearHalf(c: Int, y: Int, h: Int) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(0, y, width, h)
        GLES20.glClearColor((c shr 16 and 0xFF) / 255f, (c shr 8 and 0xFF) / 255f, (c and 0xFF) / 255f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }
}
