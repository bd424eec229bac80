/*
 * Records voice messages with MediaRecorder into temp files under cacheDir, and keeps at most one
 * recording in the file-level recorder, recordFile and recordStart shared by every function here.
 * startRecord fills that state only after recording has actually started; cancelRecord and
 * sendVoice both end it through stopRecord, which clears it first, so a second stop finds nothing
 * and returns null. sendVoice works out the clip length, stores the file as a local voice message
 * through ChatSession, then requests a reply under the same turnId. A short vibration helper and a
 * rounding-up duration reader sit alongside.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 按住说话：正在录的 MediaRecorder、它的文件和开始时刻（同一时间只录一条）。
private var recorder: MediaRecorder? = null
private var recordFile: File? = null
private var recordStart = 0L

/** 开始录音到 cacheDir 下的新文件；成功时 [recording] 置 true 并返回 true。 */
internal fun startRecord(context: Context, recording: MutableState<Boolean>): Boolean {
    // Playback is stopped before the microphone opens, so playing a clip and recording never
    // overlap.
    ChatVoicePlayer.stop()
    val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
    @Suppress("DEPRECATION")
    val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    return try {
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
        // The shared state is stored only once start() has returned, so after a failure recorder
        // stays null and stopRecord or sendVoice does nothing.
        recorder = r; recordFile = file; recordStart = SystemClock.elapsedRealtime()
        recording.value = true
        true
    } catch (e: Exception) {
        Log.e("SoulVoice", "record fail", e)
        // Any failure in setup, prepare or start releases the recorder and deletes the empty temp
        // file, leaving nothing behind.
        r.release(); file.delete()
        false
    }
}

/** 停止录音并交出文件；没在录、或录音没成（stop 失败）时为 null。 */
private fun stopRecord(recording: MutableState<Boolean>): File? {
    val r = recorder ?: return null
    val file = recordFile
    // State is cleared before stop() is called, so it is reset even if stop() throws, for example
    // when almost no audio was captured.
    recorder = null; recordFile = null
    recording.value = false
    val ok = runCatching { r.stop() }.isSuccess
    r.release()
    if (!ok) file?.delete()
    return if (ok) file else null
}

/** 取消这次录音：停止并删掉文件。 */
internal fun cancelRecord(context: Context, recording: MutableState<Boolean>) {
    stopRecord(recording)?.delete()
}

/**
 * 松手发送：停止录音，作为我的语音消息加入列表（文件先上传，带 media_url 发出），
 * 然后请她回复。
 */
internal fun sendVoice(
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    recording: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    uiScope: CoroutineScope,
    listState: LazyListState,
    scope: CoroutineScope,
) {
    // Must be read before stopRecord and uses whole seconds, truncated: holding for 2.7 s gives 2.
    val held = ((SystemClock.elapsedRealtime() - recordStart) / 1000).toInt()
    val file = stopRecord(recording) ?: return
    scope.launch {
        // 读不出时长时按按住的秒数算，至少 1 秒
        val real = withContext(Dispatchers.IO) { audioDurationSec(file) }
        // If metadata yields 0 and the press lasted 0.4 s, held is 0 and the clip is sent as 1 s.
        val sec = if (real > 0) real else maxOf(held, 1)
        val turnId = ChatSession.newClientId()
        val payload = JSONObject().put("text", "").put("duration_sec", sec)
        ChatSession.addLocal(
            "user", "voice", payload,
            ChatMessage(fromMe = true, text = "", time = "现在", isVoice = true, durationSec = sec, audioPath = file.absolutePath),
            file, "audio", turnId,
        )
        // The reply request gets the fixed text [语音] and the turnId that was given to the local
        // message.
        askHerReply(context, messages, typing, uiScope, listState, scope, "[语音]", turnId)
    }
}

/** 按下录音时的轻微振动。 */
internal fun softVibrate(ctx: Context) {
    val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    // On API 26+ this is a single 30 ms pulse at amplitude 80 (valid range 1–255); older APIs
    // accept only a duration.
    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(30, 80))
    else @Suppress("DEPRECATION") v.vibrate(30)
}

/** 音频文件的时长（秒，不足一秒按一秒）；没有文件或读不出时为 0。 */
fun audioDurationSec(file: File?): Int {
    if (file == null || !file.exists()) return 0
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(file.absolutePath)
        // The duration is rounded up to whole seconds: 1001 ms becomes (1001+999)/1000 = 2, and a
        // missing value gives 0, which makes sendVoice use the held time.
        val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        ((ms + 999) / 1000).toInt()
    } catch (e: Exception) {
        0
    } finally {
        // Release runs in runCatching so that a failure here cannot replace the computed result.
        runCatching { mmr.release() }
    }
}
