/*
 * Renders the SMS code step of login inside a constraint-aware box, placing text by fractions of
 * the available width and height and a bottom-anchored card holding the code field, hint or error
 * line, login button and change-number link. All state arrives from the caller as MutableState
 * holders, so edits here are seen by the parent and by smsCodeSendLabel, which receives the
 * countdown, sending and error holders. Login runs in the caller's coroutine scope, and busy is
 * the flag that guards against overlapping attempts.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 输入验证码（BoxWithConstraintsScope）：返回 + 大标题 + 发送到 + 验证码框 + 倒计时/错误 + 登录 + 换号 + 底部
@Composable
fun BoxWithConstraintsScope.SmsCodeBoxContent(onBack: () -> Unit, phone: String, code: MutableState<String>,
               error: MutableState<String>, countdown: MutableState<Int>, sending: MutableState<Boolean>, scope: CoroutineScope, ctx: Context,
               busy: MutableState<Boolean>, onLoggedIn: () -> Unit) {
    // ===== 返回 =====
    Text(
        "‹ 返回",
        modifier = Modifier.align(Alignment.TopStart).padding(start = maxWidth * 0.077f, top = maxHeight * 0.062f)
            .clickable(role = Role.Button) { onBack() }.padding(horizontal = 2.dp, vertical = 2.dp),
        color = weTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp)
    )

    // The title and subtitle share one left inset and differ only in vertical offset; at a
    // maxHeight of 800dp the title sits at 206.4dp and the subtitle at 0.301 of the height,
    // 240.8dp.
    Text("输入验证码", modifier = Modifier.align(Alignment.TopStart).padding(start = maxWidth * 0.077f).offset(y = maxHeight * 0.258f),
        color = weTextTitle,
        style = WeTextStyle.bigTitle.copy(fontSize = 29.sp, fontWeight = FontWeight.Medium, letterSpacing = 6.6.sp))
    Text("已发送至 ${phone.maskPhone()}",
        modifier = Modifier.align(Alignment.TopStart).padding(start = maxWidth * 0.077f).offset(y = maxHeight * 0.258f + maxHeight * 0.043f),
        color = weTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))

    // ===== 卡片：验证码框 + 倒计时/错误 + 登录 + 换号 =====
    AuthCard(cardHeight = 462.dp, modifier = Modifier.align(Alignment.BottomCenter)) {
        // Input keeps only digits, capped at six, so a pasted "12a3456789" becomes "123456"; each
        // edit also clears the error so the validity hint comes back.
        AuthField(value = code.value,
            onValueChange = {
                code.value = it.filter { ch -> ch.isDigit() }.take(6);
                clearAuthError(error)
            },
            hint = "请输入验证码",
            keyboard = KeyboardType.NumberPassword, ime = ImeAction.Done,
            trailing = smsCodeSendLabel(countdown, sending, scope, error, ctx, phone)
        )

        Spacer(Modifier.height(10.dp))
        // A non-blank error takes the hint's place, so the two never show together.
        if (error.value.isNotBlank()) Text(error.value, color = weWarnAction, style = WeTextStyle.caption)
        else Text("验证码 5 分钟内有效，请勿泄露给他人",
            color = weTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))

        Spacer(Modifier.height(28.dp))

        // The button enables at four or more digits; the busy check still drops a second tap that
        // lands before recomposition shows the busy state.
        AuthInkButton("登 录", busy.value, code.value.length >= 4, onClick = {
            if (busy.value) return@AuthInkButton
            busy.value = true; clearAuthError(error)
            scope.launch {
                // The steps run in order and the first exception skips the rest, so sync never
                // runs after a failed login; the failure is mapped by authErrorMessage.
                runCatching {
                    val idToken = requestFirebaseIdToken(ctx, phone)
                    // An empty token from the Firebase request is passed on as null.
                    SoulAccount.loginBySms(ctx, phone, code.value.trim(), idToken.ifEmpty { null })
                    SoulSync.afterLogin(ctx)
                }.fold(
                    onSuccess = { onLoggedIn() },
                    onFailure = { error.value = authErrorMessage(it) }
                )
                // Reached after both outcomes, so busy is cleared even after onLoggedIn has run.
                busy.value = false
            }
        })

        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Text("手机号填错了？", color = weTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))
            // Uses the same onBack as the top link, returning to phone entry.
            Text("换个号码", color = weTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp, fontWeight= FontWeight.Medium),
                modifier = Modifier.clickable(role = Role.Button) { onBack() }.padding(start = 4.dp))
        }
    }
    // The footer is lifted above the bottom edge by 4.5% of the height, 36dp at 800dp.
    Text("talk to your shadow", modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).offset(y = -(maxHeight * 0.045f)),
        color = weTextHint, style = WeTextStyle.caption.copy(fontSize = 12.sp), textAlign = TextAlign.Center)
}
