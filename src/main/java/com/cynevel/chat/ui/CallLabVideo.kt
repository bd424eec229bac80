/*
 * Runs the call-screen foreground as two video slots that crossfade inside one GLSurfaceView. Each
 * slot owns an ExoPlayer that renders into a SurfaceTexture supplied by the renderer. bindNext
 * preloads the back slot, or queues the name in pendingBind while busy. A 16 ms main-thread tick
 * parks the preload at frame 0, calls beginSeam near the front clip's end, then startFadeAnim,
 * whose end runs finishSeam to swap cur and flush the queue. A still image can be armed, faded in
 * when the front clip ends, and faded out once a soft-pull target is ready.
 */
package com.cynevel.chat.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/**
 * /lab/call 的前景动画 — 两槽预载+切换接缝(ExoPlayer+GL 路)。
 *
 * 两个槽叠放在同一个 GLSurfaceView 里(各一块 SurfaceTexture):后槽预载就绪后停在 0 帧待命;
 * 本槽快播完时起播后槽,首帧到位后淡入后槽、淡出本槽;接缝完成后释放旧槽。
 * 另有一张待机底图(stillView),可在视频与静图之间淡入淡出切换。
 */
object CallLabVideo {

    /**
     * State for one of the two players. invalidateSlot resets the player and flags, but
     * videoW/videoH, surface and preload outlive it. So a replacement player reuses the same
     * Surface, and attachTexture can size buffers from the last known video size.
     */
    internal class Slot {
        var player: ExoPlayer? = null
        var prepared = false
        var firstFrame = false
        /**
         * Either 0 or 1. It is set to 1 when prepare throws or the slot's current player reports
         * an error, and any non-zero value makes a pending soft pull give up.
         */
        var error = 0
        var preload = false         // 当前内容是预载槽(激活时清除)
        @Volatile var alpha = 0f    // GL 画面 alpha 的 Java 侧镜像
        /**
         * Set once per preload by the tick, so the pause and seek to 0 happen only the first time
         * the condition holds.
         */
        var parked = false          // 已 pause+seek0,等待接缝
        var surface: Surface? = null  // SurfaceTexture 封装的 Surface(player 的视频输出)
        var name: String = ""
        // 视频原生尺寸
        var videoW = 0
        var videoH = 0
    }

    private const val TAG = "SoulLab"
    private const val TICK_MS = 16L                  // 接缝轮询间隔
    /**
     * These leads are compared against remaining media time multiplied by rate, which keeps them
     * roughly constant in wall time. At rate 1.8, 280 ms becomes a 504 ms media gap, which plays
     * out in about 280 ms.
     */
    private const val LEAD_READY_MS = 280            // 后槽首帧已就绪:本槽剩余≤此毫秒起接缝
    private const val FIRST_FRAME_WAIT_MS = 600      // 接缝中等后槽首帧的最长时间,超时也起淡入
    private const val LEAD_COLD_MS = 580             // 后槽首帧未就绪:提前更多起接缝
    private const val FADE_MS = 220                  // 淡入淡出时长
    const val BASE_RATE = 1.0f                       // 播放基速
    // 当前播放速度
    private var rate = BASE_RATE

    /**
     * All posted work, player listeners and animators run on this looper, so slot flags and cur
     * are only mutated from the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    internal val slots = arrayOf(Slot(), Slot())
    /**
     * Always 0 or 1; the back slot is always 1 - cur.
     */
    internal var cur = 0                             // 当前前景槽
    private var glView: GLSurfaceView? = null
    internal var root: FrameLayout? = null
    internal var renderer: AnimGlRenderer? = null
    private var ticking = false
    /**
     * Bumped by startSlot, finishSeam and the still-to-video swap, and reset to 0 by releaseAll.
     * readPlaying and frontState report it so callers can tell that the front clip changed.
     */
    internal var seq = 0                             // 接缝序号(每次切换 +1)
    internal var currentName = ""
    private var lastFrom = ""
    private var lastTo = ""
    private var lastLatencyMs = 0
    /**
     * True from beginSeam until finishSeam or cancelFade. While it is set, the tick only waits to
     * start the fade, and bindNext/armStill defer their work.
     */
    internal var switching = false                   // 接缝进行中
    /**
     * Keeps the tick from creating a second animator on each 16 ms pass while the first fade runs.
     */
    private var fading = false                       // fadeAnim 已创建运行(防重复)
    private var fadeAnim: ValueAnimator? = null
    /**
     * Serves both as the base for the 600 ms first-frame timeout and for lastLatencyMs.
     */
    private var fadeWaitStart = 0L                   // switching 进入时刻
    /**
     * While non-null, the tick waits up to 3000 ms after softSince for the back slot with this
     * name to show a first frame. It drops the target on timeout, error or a name mismatch.
     */
    internal var softTarget: String? = null          // 软拉目标(加载中)
    internal var softSince = 0L
    @Volatile private var lipsOn = true
    @Volatile private var lipLeadMs = 0              // 口型提前量 ms
    /** 渲染口型用的时钟(ms)。 */
    @Volatile private var lipClock: () -> Long = { 0L }
    fun setLipClock(provider: () -> Long) { lipClock = provider }

    fun getLipLead(): Int = lipLeadMs
    fun setLipLead(ms: Int) {
        // The renderer is null before host runs; host applies lipLeadMs when it builds the
        // renderer, so the value is not lost.
        lipLeadMs = ms; renderer?.setLipLeadMs(ms); Log.d(TAG, "lip lead $ms")
    }
    fun getLipEnabled(): Boolean = lipsOn
    fun setLipEnabled(on: Boolean) {
        // Disabling also sends -1 as the clock so the renderer stops using the last time it
        // received.
        lipsOn = on; renderer?.setLipEnabled(on); if (!on) renderer?.setLipClockMs(-1); Log.d(TAG, "lip overlay $on")
    }

    fun readProbe() {}

    // 前景离队尾还≥250ms 时提速播完。
    fun fastFinish(f: Float = 1.8f) {
        // Posted so the check reads player state on the main thread. Example: dur 4000 with pos
        // 3000 leaves 1000 ms, which is at least 250, so rate becomes 1.8. pos 3800 leaves 200 and
        // nothing changes. The raised rate persists into later clips until setRate or releaseAll.
        main.post {
            if (switching || stillShown) return@post
            val s = slots[cur]
            val p = s.player ?: return@post
            val dur = durationOf(p)
            val pos = try { p.currentPosition } catch (_: Exception) { 0L }
            if (dur > 0 && dur - pos >= 250) {
                rate = f; applyRate(s)
                Log.d(TAG, "fastFinish ${s.name} pos=${pos}ms dur=${dur}ms -> ${f}x")
            }
        }
    }
    // 置播放速度,在 main 线程生效。
    fun setRate(f: Float = BASE_RATE) {
        main.post { rate = f; applyRate(slots[cur]); Log.d(TAG, "rate -> $f") }
    }
    /**
     * Does nothing before STATE_READY. prepare's listener calls it again on READY, so a rate set
     * earlier still takes effect.
     */
    internal fun applyRate(s: Slot) {
        val p = s.player ?: return
        if (!s.prepared) return
        try { p.setPlaybackParameters(PlaybackParameters(rate)) }
        catch (e: Exception) { Log.w(TAG, "applyRate $rate fail: ${e.message}"); rate = BASE_RATE }
    }

    // ── 宿主容器 ──
    /** 容器复用:已建则从旧父视图摘下直接返回。 */
    fun host(context: Context): View {
        // Once built, the same frame is returned on every call, so the renderer, slots and still
        // view survive re-hosting.
        root?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            return it
        }
        // Only the application context is kept, and the lip helpers are ensured only on the first
        // build, because later calls return early.
        val app = context.applicationContext
        appCtx = app
        LipData.ensure(app)
        LipAudio.ensure(app)

        val frame = FrameLayout(app)
        // The renderer reports a slot index and a new SurfaceTexture; attachTexture hands that
        // surface to the slot's player.
        val r = AnimGlRenderer(main) { i, st, _ -> attachTexture(i, st) }
        val gl = GLSurfaceView(app).apply {
            setEGLContextClientVersion(2)
            setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            preserveEGLContextOnPause = true        // onPause/onResume 不丢 EGL 上下文
            r.setLipEnabled(lipsOn); r.setLipLeadMs(lipLeadMs)
            setRenderer(r)
            // Continuous rendering lets alpha changes written into the feeds show up without
            // explicit render requests.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        frame.addView(gl)
        glView = gl
        renderer = r

        // 待机底图,默认隐藏。
        val still = ImageView(app).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_XY
            alpha = 0f
            visibility = View.GONE
        }
        frame.addView(still)
        stillView = still
        // fitView needs the root's measured size, which is 0 before the first layout, so fitting
        // and the backdrop are redone on every layout change.
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val s = slots[cur]
            if (s.videoW > 0 && s.videoH > 0) fitVideo(s.videoW, s.videoH)
            updateBackdrop()
        }

        root = frame
        return frame
    }

    // 渲染器为槽 i 创建新的 SurfaceTexture 时调用:换上新 Surface 给 player,释放旧 Surface。
    internal fun attachTexture(i: Int, st: SurfaceTexture) {
        val s = slots[i]
        // Used only while no video size has been reported yet.
        val w = if (s.videoW > 0) s.videoW else 496
        val h = if (s.videoH > 0) s.videoH else 864
        try { st.setDefaultBufferSize(w, h) } catch (_: Exception) {}
        val surf = Surface(st)
        val old = s.surface
        s.surface = surf
        // The new surface is installed before the old one is released, so the player never holds a
        // released Surface. If there is no player yet, prepare attaches s.surface later.
        try { s.player?.setVideoSurface(surf) } catch (_: Exception) {}
        try { old?.release() } catch (_: Exception) {}
    }
    // 按视频宽高比铺满根容器(超出部分裁掉),顶部居中。
    internal fun fitVideo(vw: Int, vh: Int) {
        val gl = glView ?: return
        fitView(gl, vw, vh)
        updateBackdrop()
    }
    internal fun fitView(v: View, vw: Int, vh: Int) {
        val sw = root?.width ?: 0; val sh = root?.height ?: 0
        if (sw <= 0 || sh <= 0 || vw <= 0 || vh <= 0) return   // 根 layout 未测
        // Example: root 1080x2340 with video 496x864 gives fw = 1343, which is at least 1080, so
        // the view is 1343x2340 and cropped left and right. Root 1080x1200 gives fw = 689, which
        // is less than 1080, so fh = 1881 and the bottom is cropped under top gravity.
        var fw = Math.round(sh * vw.toFloat() / vh)              // 按高铺满所需宽度
        var fh = sh
        if (fw < sw) { fh = Math.round(sw * vh.toFloat() / vw); fw = sw }   // 宽不够则按宽铺满
        val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return
        // The layout listener calls this on every layout, so an unchanged size must not reassign
        // layoutParams and request another layout.
        if (lp.width == fw && lp.height == fh) return
        lp.width = fw; lp.height = fh; lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        v.layoutParams = lp
    }

    private fun updateBackdrop() {
        val r = root ?: return
        val gl = glView ?: return
        val screenH = r.height.toFloat()
        if (screenH <= 0 || gl.height <= 0) return
        // y is the fraction of the root covered by the GL view. The gradient colour at that height
        // is passed along with the top colour, and a view taller than the root clamps y to 1, the
        // bottom colour.
        val y = (gl.height.toFloat() / screenH).coerceIn(0f, 1f)
        renderer?.setBackdrop(0xFFD2D6DD.toInt(), gradientAt(y))
    }
    private fun gradientAt(frac: Float): Int {
        // 顶 0xFFD2D6DD、中 0xFFE3E7EC、底 0xFFF6F7FA 两段线性渐变
        return if (frac <= 0.5f) mixColor(0xFFD2D6DD.toInt(), 0xFFE3E7EC.toInt(), frac / 0.5f)
        else mixColor(0xFFE3E7EC.toInt(), 0xFFF6F7FA.toInt(), (frac - 0.5f) / 0.5f)
    }
    private fun mixChannel(c0: Int, c1: Int, t: Float, shift: Int): Int {
        val a = (c0 shr shift) and 0xFF
        val b = (c1 shr shift) and 0xFF
        // The result is truncated. Example: channels 210 and 227 at t 0.5 give 218.5, which
        // becomes 218.
        return (a * (1f - t) + b * t).toInt()
    }
    private fun mixColor(c0: Int, c1: Int, t: Float): Int {
        val tt = t.coerceIn(0f, 1f)
        val r = mixChannel(c0, c1, tt, 16)
        val g = mixChannel(c0, c1, tt, 8)
        val b = mixChannel(c0, c1, tt, 0)
        // Alpha is forced to opaque whatever the inputs hold.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // ── 播放 ──
    internal var pendingBind: String? = null   // 接缝/待机图切换期间到达的下一条,落定后再绑定

    fun playNow(name: String) {
        val ctx = context() ?: return
        val resolved = AnimPack.resolve(name)
        // pendingBind is cleared before the asynchronous load, so a queued bind is dropped even if
        // the load later fails.
        pendingBind = null
        cancelFade()
        AnimPack.ensure(ctx, resolved) { f ->
            if (f == null) { Log.w(TAG, "playNow $name 加载失败"); return@ensure }
            currentName = name
            // startSlot clears both slots, so playNow always restarts from an empty state in slot
            // 0.
            startSlot(0, resolved, f)
        }
    }

    fun bindNext(name: String) {
        val ctx = context() ?: return
        val resolved = AnimPack.resolve(name)
        Log.d(TAG, "bindNext $name cur=$cur switching=$switching soft=$softTarget still=$stillShown/$stillArmed")
        // Only the latest deferred name is kept; an earlier queued one is overwritten.
        if (stillShown || stillArmed || softTarget != null || switching) {
            // 切换中:先记下,落定后由 flushPendingBind 再绑定。
            pendingBind = resolved
            return
        }
        AnimPack.ensure(ctx, resolved) { f ->
            if (f == null) { Log.w(TAG, "bindNext $resolved 加载失败"); return@ensure }
            // cur is read when the load completes. An empty front starts directly, and otherwise
            // the back slot's previous preload is replaced.
            if (slots[cur].player == null) startSlot(cur, resolved, f)
            else prepareSlot(1 - cur, resolved, f)
        }
    }

    internal fun flushPendingBind() {
        val p = pendingBind ?: return
        // Cleared before bindNext because bindNext may queue the same name again if a switch is
        // still in progress.
        pendingBind = null
        bindNext(p)
    }

    // ── 待机图 ↔ 视频 ──
    private const val STILL_NAME = "待命状态图1"
    internal var stillView: ImageView? = null
    internal var stillShown = false        // 待机图可见
    internal var stillArmed = false        // 待机图已加载,待当前视频播完淡入
    internal var stillAnim: ValueAnimator? = null

    // 加载待机图并置 armed;接缝中则 80ms 后重试。
    fun armStill(name: String = STILL_NAME) {
        main.post {
            val ctx = context() ?: return@post
            if (stillShown) return@post
            if (switching) {
                // Retries every 80 ms until the seam ends, so the still is never armed
                // mid-crossfade.
                main.postDelayed({ armStill(name) }, 80L); return@post
            }
            val resolved = AnimPack.resolve(name)
            AnimPack.ensure(ctx, resolved) { f ->
                if (f == null) { Log.w(TAG, "armStill $name 加载失败"); return@ensure }
                val decoded = BitmapFactory.decodeFile(f.absolutePath)
                // decodeFile returns null for an unreadable image; the still then stays unarmed.
                if (decoded == null) { Log.w(TAG, "armStill $name 解码失败"); return@ensure }
                val s = stillView ?: return@ensure
                s.setImageBitmap(decoded)
                stillArmed = true
            }
        }
    }

    internal fun hideStill() {
        // startSlot and releaseAll call this, so any fresh clip begins with the still hidden and
        // disarmed.
        stillArmed = false; stillShown = false
        try { stillAnim?.cancel() } catch (_: Exception) {}
        stillAnim = null
        stillView?.apply {
            alpha = 0f; visibility = View.GONE
            setImageDrawable(null)
        }
    }

    /** 已 armed 时淡入待机图。 */
    private fun beginStillSeam() {
        val sv = stillView ?: return
        // Arming is consumed here. The view becomes VISIBLE only when the fade starts at alpha 0,
        // and it stays shown until finishStillToVideo or hideStill.
        if (stillShown || !stillArmed) return
        stillArmed = false
        stillShown = true
        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = FADE_MS.toLong()
            addUpdateListener { sv.alpha = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    sv.visibility = View.VISIBLE
                }
            })
        }
        stillAnim = a
        a.start()
    }

    // 后槽首帧就绪:后槽顶上,待机图淡出,之后后槽成为前景。
    private fun finishStillToVideo() {
        val sv = stillView ?: return
        val s = slots[1 - cur]
        // The back slot is made fully opaque under the still before the fade, so the video is
        // already in place as the image fades away.
        setAlpha(1 - cur, 1f)
        try { slots[cur].player?.pause() } catch (_: Exception) {}
        stillAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = FADE_MS.toLong()
            addUpdateListener { sv.alpha = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    stillShown = false
                    stillView?.visibility = View.GONE
                    stillAnim = null
                    // The old front player is released only after the still has fully covered it
                    // and faded out. cur then flips, and the parked back player resumes from frame
                    // 0.
                    invalidateSlot(cur)
                    cur = 1 - cur
                    s.preload = false; s.parked = false
                    try { s.player?.play() } catch (_: Exception) {}
                    seq++
                    flushPendingBind()
                }
            })
            start()
        }
    }

    // ── 读状态 ──
    fun readPlaying(onResult: (String, Double, Double, Int) -> Unit) {
        if (stillShown) {
            // During the still, an empty name signals that a soft pull is loading; otherwise the
            // still's own name is reported.
            if (softTarget != null) {
                onResult("", 0.0, 0.0, seq)
                return
            }
            onResult(STILL_NAME, 0.0, 0.0, seq)
            return
        }
        val s = slots[cur]
        val p = s.player
        var pos = 0.0
        if (p != null) {
            try { pos = p.currentPosition / 1000.0 } catch (_: Exception) {}
        }
        val dur = durationOf(p) / 1000.0
        // The name is reported only once the player is prepared; position and duration are in
        // seconds, with an unknown duration giving 0.
        onResult(if (s.prepared) s.name else "", pos, dur, seq)
    }

    fun readStatus(onResult: (Boolean, String) -> Unit) {
        val ctx = context()
        if (ctx != null) AnimPack.loadIndex(ctx)
        // Reports true only when IDLE_CLIP is already cached. A miss starts AnimPack.ensure with a
        // no-op callback, so a later call can report true.
        val f = ctx?.let { AnimPack.cached(it, IDLE_CLIP) }
        if (ctx != null && f == null) {
            AnimPack.ensure(ctx, IDLE_CLIP) { }
        }
        onResult(f != null, "")
    }

    /** 前景快照:[暂停,pos秒,首帧,videoW,错误,0,后槽在播,220,接缝耗时ms,seq,switching]。无 player 返 null。 */
    fun frontState(): List<Double>? {
        if (stillShown) {
            // While the still shows there is no player. The position cycles on uptime: 123456 ms
            // becomes 23456, which is 23.456 s.
            val posSeconds = SystemClock.uptimeMillis() % 100_000 / 1000.0
            val w = stillView?.width?.toDouble() ?: 1080.0
            return listOf(0.0, posSeconds, 2.0, w, 0.0, 0.0, 0.0, FADE_MS.toDouble(), 0.0, seq.toDouble(), 0.0)
        }
        val s = slots[cur]
        val p = s.player ?: return null
        val playing = try { p.isPlaying } catch (_: Exception) { false }
        val pos = try { p.currentPosition }
        catch (_: Exception) { 0L }
        val pre = slots[1 - cur]
        // Index 6 is 1.0 only while the back slot's player is actually playing, such as during a
        // seam or before parking.
        val preOn = try { pre.player?.isPlaying == true } catch (_: Exception) { false }
        return listOf(
            if (playing) 0.0 else 1.0,
            pos / 1000.0, if (s.firstFrame) 2.0 else 0.0, s.videoW.toDouble(), s.error.toDouble(),
            0.0, if (preOn) 1.0 else 0.0,
            FADE_MS.toDouble(), lastLatencyMs.toDouble(), seq.toDouble(), if (switching) 1.0 else 0.0)
    }

    // 前景视频底边相对根高度的比例(0.3..1),无尺寸时 0.8。
    fun readVideoBottom(onResult: (Float) -> Unit) {
        val r = root
        val s = slots[cur]
        if (r != null && s.videoW > 0 && s.videoH > 0 && r.height > 0) {
            // Assumes width-fit, so the video height equals root width times vh/vw. Example: root
            // 1080x2340 with video 496x864 gives 1881/2340, about 0.80. A height-fit video
            // computes above 1 and is clamped.
            onResult((r.width.toDouble() * s.videoH / s.videoW / r.height).toFloat().coerceIn(0.3f, 1f))
            return
        }
        onResult(0.8f)
    }

    // ── 重播/重载/释放 ──
    fun resumeFront() {
        if (stillShown) return
        val p = slots[cur].player ?: return
        // Only a paused player is restarted; the still view blocks resuming.
        try { if (!p.isPlaying) p.play() } catch (_: Exception) {}
    }

    /** 前景从头播,并清 firstFrame 与口型时钟。 */
    fun restartFront() {
        if (stillShown) return
        val s = slots[cur]
        val p = s.player ?: return
        try {
            p.seekTo(0L)
            p.play()
            s.firstFrame = false
            // Clearing the slot's clock keeps lip timing from mixing frames from before and after
            // the seek.
            renderer?.feeds?.get(cur)?.clock?.clear()
        } catch (_: Exception) {}
    }

    /** 释放两槽后重播最后一个动作。 */
    fun reload() {
        // The name is read before releaseAll so the same clip can be restarted in slot 0.
        val keep = currentName
        releaseAll()
        if (keep.isNotEmpty()) playNow(keep)
    }
    /**
     * ticking = false makes any already queued run exit, and removeCallbacks drops the pending
     * one.
     */
    fun release() { cancelFade(); ticking = false; main.removeCallbacks(tick); releaseAll(); currentName = ""; renderer?.setLipClockMs(-1) }

    // ── 内部 ──
    private fun context(): Context? = root?.context ?: appCtx
    private var appCtx: Context? = null

    // 时长未知(C.TIME_UNSET 或负)时返回 0。
    private fun durationOf(p: ExoPlayer?): Long {
        val d = try { p?.duration ?: C.TIME_UNSET } catch (_: Exception) { C.TIME_UNSET }
        // Example: C.TIME_UNSET, or -1 from a failing call, returns 0, which callers treat as no
        // known end.
        return if (d == C.TIME_UNSET || d < 0) 0L else d
    }

    internal fun setAlpha(i: Int, v: Float) {
        slots[i].alpha = v
        // The feed alpha is what the GL thread draws; the slot field only mirrors it.
        renderer?.feeds?.get(i)?.alpha = v   // 渲染线程下帧生效
    }
    private fun releaseAll() {
        hideStill()
        invalidateSlot(0); invalidateSlot(1)
        // Clears seam, soft-pull and rate state so the next playNow starts like a first run.
        seq = 0; switching = false; fading = false; softTarget = null; rate = BASE_RATE
    }

    /** 销毁该槽 ExoPlayer 并重置状态。keepFrame=保留渲染器中的最后一帧。 */
    private fun invalidateSlot(i: Int, keepFrame: Boolean = false) {
        val s = slots[i]
        try { s.player?.release() } catch (_: Exception) {}
        s.player = null
        s.prepared = false; s.firstFrame = false
        s.parked = false
        s.name = ""; s.error = 0
        // With keepFrame, the feed keeps its texture and alpha, so the GL view still draws the
        // released player's last frame.
        if (!keepFrame) {
            setAlpha(i, 0f)
            renderer?.feeds?.get(i)?.let { f ->
                f.hasFrame = false; f.texNs = 0L; f.name = ""; f.posMs = 0
                f.clock.clear()
            }
        }
    }

    /** 两槽清空,在槽 i 起播。 */
    internal fun startSlot(i: Int, name: String, file: File) {
        hideStill()
        invalidateSlot(0); invalidateSlot(1)
        cur = i; seq++; softTarget = null
        slots[i].name = name; slots[i].preload = false
        // The slot stays at alpha 0 until onRenderedFirstFrame sets it to 1, which it does because
        // preload is false.
        setAlpha(i, 0f); renderer?.feeds?.get(i)?.name = name
        prepare(i, file)
    }

    /** 在槽 i 预载下一条,等 beginSeam。 */
    internal fun prepareSlot(i: Int, name: String, file: File) {
        Log.d(TAG, "prepareSlot idx=$i name=$name cur=$cur")
        invalidateSlot(i)
        slots[i].name = name
        // preload keeps onRenderedFirstFrame from showing the slot; the tick parks it and sets
        // firstFrame instead.
        slots[i].preload = true
        setAlpha(i, 0f); renderer?.feeds?.get(i)?.name = name
        prepare(i, file)
    }

    private fun prepare(i: Int, file: File) {
        val ctx = context() ?: return
        val s = slots[i]
        val p = ExoPlayer.Builder(ctx).build()
        s.player = p; s.error = 0
        renderer?.feeds?.get(i)?.clock?.clear()
        // 视频无声:禁用音轨
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        p.volume = 0f
        p.repeatMode = Player.REPEAT_MODE_OFF
        // 每帧把(释放时间,显示时间戳)推入该槽的口型时钟
        p.setVideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, _, _ ->
            renderer?.feeds?.get(i)?.clock?.push(releaseTimeNs, presentationTimeUs)
        }
        // If the renderer has not produced a texture yet, attachTexture sets the surface when it
        // does.
        s.surface?.let { p.setVideoSurface(it) }
        try { p.setPlaybackParameters(PlaybackParameters(rate)) } catch (_: Exception) {}
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The identity check ignores callbacks from a player that invalidateSlot has
                // already replaced in this slot.
                if (playbackState == Player.STATE_READY && !s.prepared && s.player === p) {
                    s.prepared = true
                    applyRate(s)
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (s.player !== p || videoSize.width <= 0 || videoSize.height <= 0) return
                s.videoW = videoSize.width; s.videoH = videoSize.height
                // Only the front slot drives the view size; a preload's size is stored and applied
                // when it becomes front.
                if (i == cur) fitVideo(s.videoW, s.videoH)
            }
            override fun onRenderedFirstFrame() {
                if (s.player !== p) return
                if (!s.preload) { s.firstFrame = true; setAlpha(i, 1f) }
            }
            override fun onPlayerError(error: PlaybackException) {
                if (s.player === p) s.error = 1
            }
        })
        try {
            // playWhenReady also starts a preload, which is why the tick later pauses it at frame
            // 0.
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); p.prepare(); p.playWhenReady = true
            startTick()
        } catch (e: Exception) {
            Log.w(TAG, "prepare fail ${file.name}: ${e.message}"); s.error = 1
        }
    }

    private fun startTick() {
        if (ticking) return; ticking = true; main.post(tick)
    }
    private val tick: Runnable = object : Runnable {
        override fun run() {
            // The tick reposts itself before any early return below, so every branch keeps the 16
            // ms loop alive.
            if (!ticking) return
            main.postDelayed(this, TICK_MS)
            renderer?.setLipEnabled(lipsOn)
            renderer?.setLipClockMs(if (lipsOn) lipClock() else -1L)
            // 待机图显示中:软拉目标首帧就绪则切回视频;超时/出错/目标变更则放弃。
            if (stillShown) {
                val st = softTarget
                if (st != null) {
                    val other = slots[1 - cur]
                    // The soft-pull rules here match those at 593, but success ends the still
                    // instead of starting a normal seam.
                    if (other.name == st && other.error == 0 && SystemClock.uptimeMillis() - softSince <= 3000) {
                        if (other.prepared && other.firstFrame) {
                            softTarget = null
                            finishStillToVideo()
                        }
                    } else softTarget = null
                }
                return
            }
            // 待机图已 armed:前景快播完(或无前景)时淡入待机图。
            if (stillArmed && !switching) {
                val frontPlayer = slots[cur].player
                val frontDur = durationOf(frontPlayer)
                val frontPos = if (frontPlayer != null) try { frontPlayer.currentPosition } catch (_: Exception) { 0L } else 0L
                // At rate 1, dur 5000 with pos 4750 leaves 250, which is within 280, so the still
                // fades in. With no front player it fades in at once.
                if (frontPlayer == null || frontDur <= 0L || frontDur - frontPos <= LEAD_READY_MS * rate) { beginStillSeam(); return }
            }
            // 预载槽播出首帧后暂停并回到 0,等接缝;接缝已起(绑定晚了)则照播不停。
            val other = slots[1 - cur]
            if (!switching && other.preload && other.prepared && other.player != null) {
                val o = other.player!!
                val op = try { o.isPlaying } catch (_: Exception) { false }
                val ot = try { o.currentPosition } catch (_: Exception) { 0L }
                // This fires once the preload shows a frame or has played 200 ms. firstFrame is
                // set here because onRenderedFirstFrame ignores preload slots.
                if (op && !other.parked && (other.firstFrame || ot >= 200L)) {
                    other.parked = true
                    try { o.pause(); o.seekTo(0L) } catch (_: Exception) {}
                    renderer?.feeds?.get(1 - cur)?.let { it.clock.clear() }
                    if (!other.firstFrame) other.firstFrame = true
                }
            }
            if (switching) {
                // 后槽首帧到位或等待超过 FIRST_FRAME_WAIT_MS 时起淡入。
                if (!fading && (other.firstFrame || SystemClock.uptimeMillis() - fadeWaitStart >= FIRST_FRAME_WAIT_MS)) {
                    startFadeAnim()
                }
                return
            }
            // 软拉:目标槽首帧就绪即起接缝;超时/出错/目标变更则放弃。
            val softT = softTarget
            if (softT != null) {
                if (other.name == softT && other.error == 0 && SystemClock.uptimeMillis() - softSince <= 3000) {
                    if (other.prepared && other.firstFrame) {
                        softTarget = null
                        // A soft pull starts the seam as soon as the target is ready instead of
                        // waiting for the front clip's end.
                        beginSeam()
                    }
                } else softTarget = null
                return
            }
            // 本槽剩余时长进入提前量时起接缝。
            val active = slots[cur]
            val player = active.player ?: return
            val dur = durationOf(player)
            val pos = try { player.currentPosition } catch (_: Exception) { 0L }
            if (dur <= 0) return
            val gap = dur - pos
            val lead = if (other.firstFrame) LEAD_READY_MS else LEAD_COLD_MS   // 后槽首帧未就绪时提前更多
            // Example at rate 1: dur 3000 with pos 2500 gives a gap of 500. A cold back slot has a
            // lead of 580, so the seam starts; a ready one waits until the gap is 280. With no
            // prepared back slot, the front clip plays out and stops.
            if (other.prepared && gap <= lead * rate) beginSeam()
        }
    }

    /** 起播后槽,进入接缝。 */
    internal fun beginSeam() {
        if (switching) return
        val other = slots[1 - cur]
        if (!other.prepared) return
        softTarget = null
        switching = true; fading = false; fadeWaitStart = SystemClock.uptimeMillis()
        // The back player was parked paused at 0, so play resumes from its first frame.
        try { other.player?.play() } catch (_: Exception) {}
        renderer?.feeds?.get(1 - cur)?.clock?.clear()
        applyRate(other)
        Log.d(TAG, "seam ${slots[cur].name} -> ${other.name} rate=$rate")
    }
    /** 本槽淡出、后槽淡入,结束后 finishSeam。 */
    private fun startFadeAnim() {
        if (fading) return
        fading = true
        val out = cur; val inn = 1 - cur
        // Both alphas are reset so the ramp starts from a known state even if a callback changed
        // them.
        setAlpha(out, 1f); setAlpha(inn, 0f)
        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = FADE_MS.toLong()
            // The two alphas always sum to 1 during the ramp.
            addUpdateListener { val v = it.animatedValue as Float; setAlpha(out, 1f - v); setAlpha(inn, v) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { finishSeam() }
            })
        }
        fadeAnim = a; a.start()
    }

    internal fun finishSeam() {
        val hold = slots[cur]     // 原前景槽
        val fin = slots[1 - cur]  // 新前景槽
        lastFrom = hold.name; lastTo = fin.name
        // This covers beginSeam through the end of the fade. A first frame at about 150 ms plus
        // the 220 ms fade gives roughly 370 to 390 ms.
        lastLatencyMs = (SystemClock.uptimeMillis() - fadeWaitStart).toInt()
        val keepOldFrame = !fin.firstFrame                 // 新槽还没出首帧
        // On the timeout path, the released old slot keeps its last frame at alpha 1 so the view
        // is not left blank.
        invalidateSlot(cur, keepFrame = keepOldFrame)      // 此时保留旧槽末帧
        if (keepOldFrame) setAlpha(cur, 1f)                // 末帧可见
        cur = 1 - cur; setAlpha(cur, 1f)
        // firstFrame is forced true so the next seam uses the ready-slot lead for the new front.
        fin.preload = false; fin.firstFrame = true
        switching = false; fading = false; fadeAnim = null
        seq++
        startTick()
        Log.d(TAG, "接缝#$seq $lastFrom→$lastTo 首帧+淡入=${lastLatencyMs}ms")
        flushPendingBind()
    }

    /** 取消淡入动画并清接缝状态。 */
    private fun cancelFade() {
        // Cancelling a running ValueAnimator also invokes its end listener, so an active fade
        // still passes through finishSeam before these flags are cleared.
        try { fadeAnim?.cancel() } catch (_: Exception) {}; fadeAnim = null
        fading = false; switching = false
    }
}
