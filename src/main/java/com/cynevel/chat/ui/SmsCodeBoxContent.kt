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
        color = WeTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp)
    )

    Text("输入验证码", modifier = Modifier.align(Alignment.TopStart).padding(start = maxWidth * 0.077f).offset(y = maxHeight * 0.258f),
        color = WeTextTitle,
        style = WeTextStyle.bigTitle.copy(fontSize = 29.sp, fontWeight = FontWeight.Medium, letterSpacing = 6.6.sp))
    Text("已发送至 ${phone.maskPhone()}",
        modifier = Modifier.align(Alignment.TopStart).padding(start = maxWidth * 0.077f).offset(y = maxHeight * 0.258f + maxHeight * 0.043f),
        color = WeTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))

    // ===== 卡片：验证码框 + 倒计时/错误 + 登录 + 换号 =====
    AuthCard(cardHeight = 462.dp, modifier = Modifier.align(Alignment.BottomCenter)) {
        AuthField(value = code.value,
            onValueChange = {
                code.value = it.take(6).filter { ch -> ch.isDigit() };
                AuthErrReset(error)
            },
            hint = "请输入验证码",
            keyboard = KeyboardType.NumberPassword, ime = ImeAction.Done,
            trailing = {
                Text(
                    if (countdown.value > 0) "${countdown.value}s后可重新发送" else "重新发送",
                    modifier = Modifier.clickable(enabled = countdown.value == 0 && !sending.value) {
                        // The clickable's enabled flag only changes after recomposition, so a
                        // second tap in the same frame could still get here; this check stops a
                        // duplicate send.
                        if (sending.value) return@clickable
                        // Set before launching so the resend link is disabled for the whole
                        // request.
                        sending.value = true;
                        error.value = ""
                        scope.launch {
                            // An empty phone skips the network call, and any exception from
                            // sendSms also becomes null, so the result handler sees both as the
                            // same failure.
                            val r = if (phone.isEmpty()) null else runCatching { Auth.sendSms(phone) }.getOrNull()
                            AuthSmsResultOnResend(r, ctx, countdown, error)
                            // Cleared only after the result has been applied, so the link stays
                            // disabled until the countdown or error is set.
                            sending.value = false;
                        }
                    },
                    color = if (countdown.value > 0) WeTextHint else WeGreen,
                    style = WeTextStyle.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium)
                )
            }
        )

        Spacer(Modifier.height(10.dp))
        // Edits clear the error, which brings back the validity hint.
        if (error.value.isNotBlank()) Text(error.value, color = WeWarnAction, style = WeTextStyle.caption)
        else Text("验证码 5 分钟内有效，请勿泄露给他人",
            color = WeTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))

        Spacer(Modifier.height(28.dp))

        // Enabled from 4 digits, although the field holds up to 6.
        AuthInkButton("登 录", busy.value, code.value.length >= 4, onClick = {
            if (busy.value) return@AuthInkButton
            busy.value = true; AuthErrReset(error)
            scope.launch {
                // Token or login failures become an error message instead of ending the coroutine
                // with an exception.
                runCatching {
                    val idToken = requestFirebaseIdToken(ctx, phone)
                    // An empty token is sent as null.
                    Auth.loginBySms(phone, code.value.trim(), idToken.ifEmpty { null })
                }.fold(
                    onSuccess = { onLoggedIn() },
                    onFailure = { error.value = authErrorMessage(it) }
                )
                // Reached on both success and failure, so the button is re-enabled either way.
                busy.value = false
            }
        })

        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Text("手机号填错了？", color = WeTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp))
            Text("换个号码", color = WeTextTitle, style = WeTextStyle.caption.copy(fontSize = 14.sp, fontWeight= FontWeight.Medium),
                modifier = Modifier.clickable(role = Role.Button) { onBack() }.padding(start = 4.dp))
        }
    }
    // The negative offset lifts the tagline 4.5% of the height above the bottom edge.
    Text("talk to your shadow", modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).offset(y = -(maxHeight * 0.045f)),
        color = WeTextHint, style = WeTextStyle.caption.copy(fontSize = 12.sp), textAlign = TextAlign.Center)
}
