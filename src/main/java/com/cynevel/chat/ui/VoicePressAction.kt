/*
 * Handles a press-and-hold gesture for recording voice. Recording starts only with permission and
 * succeeds only when startRecord reports success, and a short vibration confirms it. The handler
 * then suspends until the press ends. A released press sends the recording, and a cancelled
 * gesture discards it.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/**
 * The offset parameter of onPress is never read.
 */
@Suppress("UNUSED_PARAMETER")
class VoicePressAction(
    private val context: Context,
    private val hasRecordPerm: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val typing: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val listState: LazyListState,
    private val scope: CoroutineScope
) {
    suspend fun PressGestureScope.onPress(offset: Offset) {
        Log.e("SoulVoice", "onPress, hasPerm=${hasRecordPerm.value}")
        // Without permission nothing is recorded and the press is ignored.
        if (!hasRecordPerm.value) return
        val ok = startRecord(context, recording)
        if (!ok) return
        softVibrate(context)
        // tryAwaitRelease returns false when the gesture is cancelled, for example when the
        // pointer leaves.
        val released = tryAwaitRelease()
        Log.e("SoulVoice", "released=$released")
        if (!released) { cancelRecord(context, recording); return }
        sendVoice(context, messages, recording, typing, uiScope, listState, scope)
    }
}
