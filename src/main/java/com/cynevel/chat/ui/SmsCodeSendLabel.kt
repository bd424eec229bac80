/*
 * Returns a composable resend label whose text, colour and clickability all come from the
 * countdown and sending holders. A positive countdown is checked first, so it shows the remaining
 * seconds even while sending is set. The label is dimmed to 0.4 alpha when inactive, and tapping
 * it is allowed only at countdown zero with no send in progress, when it calls smsCodeResendClick.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun smsCodeSendLabel(
    countdown: MutableState<Int>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    error: MutableState<String>,
    ctx: Context,
    phone: String,
): @Composable () -> Unit =
    {
        val label = when {
            countdown.value > 0 -> "重新发送 ${countdown.value}s"
            sending.value -> "发送中"
            else -> "重新发送"
        }
        Text(
            label,
            style = WeTextStyle.caption.copy(fontSize = 12.sp),
            color = if (countdown.value <= 0 && !sending.value) {
                weTextTitle
            } else {
                weTextTitle.copy(alpha = 0.4f)
            },
            modifier = Modifier.clickable(
                enabled = countdown.value == 0 && !sending.value,
                onClick = smsCodeResendClick(scope, sending, countdown, error, ctx, phone),
            ),
        )
    }
