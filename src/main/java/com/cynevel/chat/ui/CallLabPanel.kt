/*
 * Draws the bottom sheet of an active call: a rounded white panel pinned to the bottom of the
 * enclosing box, holding a status row and, unless balanceShort is set, the call control buttons.
 * The constructor takes every state value and callback up front, and Content only reads them, so
 * the caller must build a new instance whenever call state changes. Taps on the controls go
 * straight to the supplied lambdas. The status row also routes pointer input to debugGestures with
 * the debug callbacks.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CallLabPanel(
    private val boxScope: BoxWithConstraintsScope,
    private val debugOn: Boolean,
    private val onCloseDebug: () -> Unit,
    private val onOpenDebug: () -> Unit,
    private val balanceShort: Boolean,
    private val btActive: Boolean,
    private val mode: CallMode,
    private val micMuted: Boolean,
    private val micBusy: Boolean,
    private val onCycleMode: () -> Unit,
    private val onMicTap: () -> Unit,
    private val onHangUp: () -> Unit,
    private val active: Boolean,
    private val seconds: Int,
) {
    @Composable
    fun Content() {
        // The apply on the BoxWithConstraintsScope is what makes Modifier.align resolve, since
        // align is only defined inside a box scope.
        boxScope.apply {
        // The shadow comes before clip and uses clip = false, so it can spread past the rounded
        // top corners. navigationBarsPadding runs before the inner padding, so the 27.dp bottom
        // gap sits above the system bar inset rather than inside it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .shadow(
                    30.dp,
                    RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                    clip = false,
                    ambientColor = Color(0x29432018),
                    spotColor = Color(0x29432018)
                )
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Color.White)
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 27.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // pointerInput is keyed on debugOn, so its gesture block restarts and sees the new
            // flag and callbacks each time debug mode toggles.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(debugOn) { debugGestures(debugOn, onCloseDebug, onOpenDebug) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2FC98E))
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "聆听中",
                    color = Color(0xFF2E8F6C),
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.3.sp,
                    lineHeight = 25.sp
                )
                // The weighted spacer takes up all the leftover width, which pushes the clock to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = formatClock(if (active) seconds else 0),
                    color = Color(0xFF8FA39A),
                    fontSize = 16.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.3.sp,
                    lineHeight = 25.sp
                )
            }
            Spacer(Modifier.height(16.dp))
            // When balanceShort is true the whole button row is omitted, including hang-up, so the
            // panel shows only the status row.
            if (!balanceShort) {
                LabCallButtons(
                    modeLabel = if (btActive) {
                        "蓝牙模式"
                    } else {
                        if (mode == CallMode.Speaker) "外放模式" else "听筒模式"
                    },
                    spotlightModeIcon = btActive,
                    spotlightSpeaker = mode == CallMode.Speaker,
                    micMuted = micMuted,
                    micBusy = micBusy,
                    onCycleMode = onCycleMode,
                    onMicTap = onMicTap,
                    onHangUp = onHangUp,
                    hangUpOnly = false
                )
            }
        }
        }
    }
}
