/*
 * Shows either the user's profile or hers, chosen by who. It starts from the locally stored name
 * and gender and then overwrites them with the gateway profile. Only non-blank gateway fields
 * replace local values, so a missing or empty field keeps the local one. A failed fetch keeps the
 * local values and shows the error under the details.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import java.io.IOException

/** 我 / TA 的资料（who 为 "me" 或 "ta"）：头像、名字、性别；名字和性别以网关上的资料为准。 */
@Composable
fun ProfileHubScreen(who: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Any value other than "me" is treated as her profile.
    val isMe = who == "me"
    // State is keyed on who, so switching profiles resets it to the local defaults before the new
    // fetch.
    var name by remember(who) { mutableStateOf(if (isMe) SoulWechatId.myName(ctx) else SoulWechatId.herName(ctx)) }
    // Her gender has no local source and starts empty, which shows as not chosen until the gateway
    // answers.
    var gender by remember(who) { mutableStateOf(if (isMe) SoulAccount.gender(ctx) else "") }
    var msg by remember(who) { mutableStateOf<String?>(null) }
    LaunchedEffect(who) {
        try {
            val p = SoulApi.profile(ctx)
            // The user's fields are my_name and gender, hers are her_name and ai_gender; optString
            // gives empty for a missing key, and the isNotBlank check skips it.
            p.optString(if (isMe) "my_name" else "her_name").let { if (it.isNotBlank()) name = it }
            p.optString(if (isMe) "gender" else "ai_gender").let { if (it.isNotBlank()) gender = it }
        } catch (e: IOException) {
            msg = SoulAccount.friendlyError(e)
        }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(if (isMe) "我的资料" else "TA 的资料", onBack)
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SoulAvatar(if (isMe) SoulWechatId.myAvatar(ctx) else SoulWechatId.herAvatar(ctx), 96.dp)
            Spacer(Modifier.height(16.dp))
            Text(name, style = WeTextStyle.bigTitle)
            // Only "male" and "female" map to labels; empty or any other value shows the
            // not-chosen label.
            Text("性别：" + when (gender) { "male" -> "男"; "female" -> "女"; else -> "未选择" }, style = WeTextStyle.rowTitle)
            msg?.let { Text(it, style = WeTextStyle.caption.copy(color = weWarnAction), modifier = Modifier.padding(top = 16.dp)) }
        }
    }
}
