/*
 * Builds the content for a constraint-aware box holding the phone login screen. Brand text and a
 * two-line title are placed by fractions of maxWidth and maxHeight; for example, in an 800dp-tall
 * box the title starts 206.4dp down (0.258 × 800) and its second line sits 34.4dp lower (0.043 ×
 * 800). A card anchored at the bottom holds the phone field, a status line and the send-code
 * button, with a tagline below it. The caller owns all state as MutableState holders: the field
 * writes phone and error, the status line reads error, and the button shows busy and hands every
 * holder plus onNext to loginSendCodeClick.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// ── Login ─────────────────────────────────────────────────────────────────────

internal fun loginBoxContent(
    phone: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    onNext: (phone: String, countdown: Int) -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val padTop = maxHeight * 0.062f
    val padStart = maxWidth * 0.077f
    val titleTop = maxHeight * 0.258f

    Text(
        "DeepTalk",
        color = weTextTitle,
        style = WeTextStyle.caption.copy(fontSize = 12.sp, letterSpacing = 4.4.sp),
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = padStart, top = padTop),
    )
    Text(
        "和你的影子",
        color = weTextTitle,
        style = WeTextStyle.bigTitle.copy(
            fontSize = 29.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 6.6.sp,
        ),
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = padStart)
            .offset(y = titleTop),
    )
    Text(
        "谈一谈",
        color = weTextTitle,
        style = WeTextStyle.bigTitle.copy(
            fontSize = 29.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 6.6.sp,
        ),
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = padStart)
            .offset(y = titleTop + (maxHeight * 0.043f)),
    )

    AuthCard(462.dp, Modifier.align(Alignment.BottomCenter)) {
        AuthField(
            phone.value,
            "请输入手机号",
            remember {
                // remember with no keys keeps this one callback instance across recompositions, so
                // AuthField gets a stable lambda that reads and writes the captured state holders.
                loginPhoneChanged@{ v ->
                    val d = v.filter { it.isDigit() }.take(11)
                    // Input is reduced to at most 11 digits before it is stored. For example,
                    // "138-0013-8000x" becomes "13800138000", so separators and extra characters
                    // never reach the state.
                    phone.value = d
                    // Typing clears the error only when it is exactly the phone-required message.
                    // Any other error text stays visible until something else replaces it.
                    error.value = if (error.value == "请填写手机号") "" else error.value
                }
            },
            keyboard = KeyboardType.Phone,
            ime = ImeAction.Done,
        )
        Spacer(Modifier.height(10.dp))
        // A non-blank error takes the hint's place under the field, so only one of the two lines
        // is ever shown.
        if (error.value.isNotBlank()) {
            Text(
                error.value,
                color = weWarnAction,
                style = WeTextStyle.caption,
            )
        } else {
            Text(
                "输入手机号进行注册&登录",
                color = weTextTitle,
                style = WeTextStyle.caption.copy(fontSize = 14.sp),
            )
        }
        Spacer(Modifier.height(28.dp))
        // The click handler is rebuilt on each recomposition from the same holders and onNext. The
        // button only receives busy's current value for display.
        AuthInkButton(
            text = "获取验证码",
            busy = busy.value,
            onClick = loginSendCodeClick(scope, busy, phone, error, ctx, onNext),
        )
    }

    Text(
        "talk to your shadow",
        color = weTextHint,
        style = WeTextStyle.caption.copy(fontSize = 12.sp),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomCenter)
            .offset(y = -(maxHeight * 0.045f)),
    )
}
