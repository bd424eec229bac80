/*
 * Builds the call panel's button row: an output-mode button, a mute button and a hang-up button,
 * each drawn by the private CallButton as a 60 dp circle with a caption. Alongside it are the
 * CallMode enum, a long-press debug toggle, and formatClock, which turns 125 s into 02:05 and 6000
 * s into 100:00. All behaviour is passed in as callbacks, and the flags only change icons, colours
 * and whether the mute button is enabled.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 通话声音的去处:听筒或外放(蓝牙连着时由系统走蓝牙,另见 btActive)。 */
enum class CallMode { Earpiece, Speaker }

/** 通话计时:秒 → "mm:ss"(满 100 分钟时分钟位变宽)。 */
fun formatClock(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

/** 调试手势:长按打开调试视图,调试视图开着时再长按关闭。 */
suspend fun PointerInputScope.debugGestures(debugOn: Boolean, onCloseDebug: () -> Unit, onOpenDebug: () -> Unit) {
    // A single long-press handler picks its action from debugOn; taps and double taps are not
    // handled.
    detectTapGestures(onLongPress = { if (debugOn) onCloseDebug() else onOpenDebug() })
}

/**
 * 通话面板的按钮行:声音模式、麦克风、挂断。spotlightModeIcon 点亮模式图标(蓝牙),
 * spotlightSpeaker 点亮模式按钮底色(外放);micBusy 时麦克风按钮变淡且不可点;
 * hangUpOnly 时只留挂断。
 */
@Composable
fun LabCallButtons(
    modeLabel: String,
    spotlightModeIcon: Boolean,
    spotlightSpeaker: Boolean,
    micMuted: Boolean,
    micBusy: Boolean,
    onCycleMode: () -> Unit,
    onMicTap: () -> Unit,
    onHangUp: () -> Unit,
    hangUpOnly: Boolean,
) {
    // With hangUpOnly only one button remains, so the row centres it instead of spacing several
    // buttons out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (hangUpOnly) Arrangement.Center else Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        if (!hangUpOnly) {
            CallButton(
                icon = when {
                    // Icon priority: Bluetooth over speaker over earpiece, so with both spotlights
                    // set the Bluetooth icon shows while the speaker background colour still
                    // applies.
                    spotlightModeIcon -> Icons.Filled.Bluetooth
                    spotlightSpeaker -> Icons.AutoMirrored.Filled.VolumeUp
                    else -> Icons.Filled.Hearing
                },
                label = modeLabel,
                bg = if (spotlightSpeaker) Color(0xFFD6F3E6) else Color(0xFFF0F3F2),
                tint = if (spotlightModeIcon) Color(0xFF2FC98E) else weIconDark,
                enabled = true,
                onClick = onCycleMode
            )
            // While micBusy the button is dimmed and taps are ignored; the muted icon and label
            // still follow micMuted.
            CallButton(
                icon = if (micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                label = if (micMuted) "已静音" else "静音",
                bg = if (micMuted) Color(0xFFD6F3E6) else Color(0xFFF0F3F2),
                tint = weIconDark,
                enabled = !micBusy,
                onClick = onMicTap
            )
        }
        // Hang-up is shown in every state and is never disabled.
        CallButton(
            icon = Icons.Filled.CallEnd,
            label = "挂断",
            bg = weWarnAction,
            tint = Color.White,
            enabled = true,
            onClick = onHangUp
        )
    }
}

/**
 * A circular icon button with a caption below. Disabling it both dims it to 40% alpha and turns
 * off clickable, and the whole column, caption included, is the tap target.
 */
@Composable
private fun CallButton(icon: ImageVector, label: String, bg: Color, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description; the caption below carries the meaning.
            Icon(icon, contentDescription = null, tint = tint)
        }
        Spacer(Modifier.height(8.dp))
        Text(text = label, color = weTextSecondary, fontSize = 13.sp)
    }
}
