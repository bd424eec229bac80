/*
 * Runs the voice-call screen. warmUpCallAvatar can fetch the idle clip ahead of time.
 * CallSceneScreen switches audio into communication mode, starts the idle clip in CallLabVideo's
 * view and passes its state to CallLabPanel. Separate effects watch output devices for Bluetooth,
 * ask for the microphone permission, read the wallet balance, tick the call timer once a second,
 * and poll every 250 ms to queue the next idle clip whenever the foreground segment changes.
 * Leaving the screen by any route restores the audio settings and releases the video.
 */
package com.cynevel.chat.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.cynevel.chat.SoulApi
import com.cynevel.chat.SoulChatSync
import kotlinx.coroutines.delay

/** 通话形象的待命动作:通话里一段接一段循环播放。 */
internal const val IDLE_CLIP = "常规动作1"

/** 启动后预热通话形象:取动画索引,并把待命动作下载到本地。 */
fun warmUpCallAvatar(ctx: Context) {
    AnimPack.loadIndex(ctx)
    // The completion callback is empty: only having the clip on disk before a call matters here.
    AnimPack.ensure(ctx, AnimPack.resolve(IDLE_CLIP)) { }
}

/**
 * True when any output is a Bluetooth SCO (call audio) or A2DP (media audio) device, so either
 * kind of headset counts; it reports that such a device is connected, not that audio is routed to
 * it.
 */
private fun bluetoothOut(am: AudioManager): Boolean =
    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    }

/**
 * 通话页:上面是她的形象(CallLabVideo),下面是 CallLabPanel 的面板(聆听中、计时、
 * 声音模式、静音、挂断)。onNav("back") 回到聊天。
 */
@Composable
fun CallSceneScreen(onNav: (String) -> Unit) {
    val ctx = LocalContext.current
    val host = remember { CallLabVideo.host(ctx) }
    val am = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    var active by remember { mutableStateOf(true) }
    var seconds by remember { mutableIntStateOf(0) }
    var mode by remember { mutableStateOf(CallMode.Earpiece) }
    // Read once here, then kept current by the device callback registered below.
    var btActive by remember { mutableStateOf(bluetoothOut(am)) }
    var micMuted by remember { mutableStateOf(false) }
    var micBusy by remember { mutableStateOf(false) }
    var debugOn by remember { mutableStateOf(false) }
    // Starts true, so the call buttons stay hidden until the wallet read says there is balance.
    var balanceShort by remember { mutableStateOf(true) }
    // Whatever the user answers, the busy flag is cleared; the grant result itself is not kept.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micBusy = false }

    // 接通:声音走通话模式,开始播待命动作;离开本页(挂断或返回)时复原声音并释放播放器。
    DisposableEffect(Unit) {
        // Communication mode with speakerphone off routes sound to the earpiece, matching the
        // initial CallMode.Earpiece.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = false
        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) { btActive = bluetoothOut(am) }
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) { btActive = bluetoothOut(am) }
        }
        // A null handler delivers the callbacks on the main looper, so they can write Compose
        // state directly.
        am.registerAudioDeviceCallback(deviceCallback, null)
        // The index is loaded here as well as in warmUpCallAvatar, so the screen does not depend
        // on warm-up having run.
        AnimPack.loadIndex(ctx)
        CallLabVideo.playNow(IDLE_CLIP)
        onDispose {
            am.unregisterAudioDeviceCallback(deviceCallback)
            // Mute and speaker are reset so call settings do not carry over to other audio in the
            // app.
            am.isMicrophoneMute = false
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
            // Runs on every exit, including a system back that never goes through onHangUp.
            CallLabVideo.release()
        }
    }
    // 聆听要用麦克风:没有权限先申请,申请期间麦克风按钮忙。
    LaunchedEffect(Unit) {
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micBusy = true
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // 余额读到之前、读不到时都按不足算。
    LaunchedEffect(Unit) {
        // A balance of 0 or below counts as short, and any failure of the wallet call falls back
        // to true, so the buttons stay hidden.
        balanceShort = runCatching { SoulApi.wallet(ctx).balance <= 0 }.getOrDefault(true)
    }
    LaunchedEffect(active) {
        // Keyed on active: hang-up sets it false, which cancels the loop; the first increment
        // lands after a full second, so the clock shows 1 only after one second.
        while (active) { delay(1000); seconds++ }
    }
    // 前景每换一段(seq 变了),就在后槽预载下一段待命动作,本段播完接缝切过去。
    LaunchedEffect(Unit) {
        // bound holds the last segment seq that already has a next clip queued; -1 ensures the
        // first real seq triggers a bind.
        var bound = -1
        while (true) {
            delay(250)
            CallLabVideo.readPlaying { name, _, _, seq ->
                if (name.isNotEmpty() && seq != bound && !CallLabVideo.stillShown) {
                    bound = seq
                    CallLabVideo.bindNext(IDLE_CLIP)
                }
            }
        }
    }

    // Only toggles between speaker and earpiece; Bluetooth is not part of the cycle, and
    // speakerphone is set to match the new mode.
    val onCycleMode = {
        mode = if (mode == CallMode.Speaker) CallMode.Earpiece else CallMode.Speaker
        am.isSpeakerphoneOn = mode == CallMode.Speaker
    }
    // Flips the mute flag and applies it to the system microphone mute.
    val onMicTap = {
        micMuted = !micMuted
        am.isMicrophoneMute = micMuted
        // 静音时她不再听:本段播完淡入待机图;取消静音回到待命动作。
        if (micMuted) CallLabVideo.armStill() else CallLabVideo.playNow(IDLE_CLIP)
    }
    // Setting active false stops the timer and makes the panel show 0:00 before navigating back.
    val onHangUp = {
        active = false
        CallLabVideo.release()
        onNav("back")
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFD2D6DD), Color(0xFFE3E7EC), Color(0xFFF6F7FA))))
    ) {
        // The factory returns the same remembered host, so the native video view survives
        // recomposition.
        AndroidView(factory = { host }, modifier = Modifier.fillMaxSize())
        // 调试视图:网关的 /lab/call 网页版形象,盖在原生形象上对照。
        if (debugOn) {
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        setBackgroundColor(0)
                        webViewClient = CallLabWebViewClient()
                        // Transparent background and full size let the web avatar sit exactly over
                        // the native one for comparison.
                        loadUrl(SoulChatSync.GATEWAY + "/lab/call")
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        // this is the BoxWithConstraintsScope; the panel needs it to align itself to the bottom
        // centre.
        CallLabPanel(
            this, debugOn, { debugOn = false }, { debugOn = true }, balanceShort, btActive, mode,
            micMuted, micBusy, onCycleMode, onMicTap, onHangUp, active, seconds
        ).Content()
    }
}
