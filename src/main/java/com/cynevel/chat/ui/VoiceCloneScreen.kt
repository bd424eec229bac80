/*
 * Lets the user pick her voice from the gateway's list and hear a sample. The list is fetched once
 * when the page opens. A tapped row is written to SoulVoicePref and to local state, so its check
 * mark moves at once. The preview button synthesizes a fixed sentence with SoulTts, plays the
 * returned file and reports the outcome in the message line at the bottom.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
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
import com.cynevel.chat.SoulTts
import com.cynevel.chat.SoulVoicePref
import java.io.IOException

/** 她的声音：网关上的音色列表，选中的存为她的音色（SoulVoicePref）；试听用当前音色合成一句。 */
@Composable
fun VoiceCloneScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var voices by remember { mutableStateOf<List<SoulApi.VoiceOption>>(emptyList()) }
    // Seeded from the saved choice, so the check mark can show before the list loads.
    var current by remember { mutableStateOf(SoulVoicePref.voice(ctx)) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once when the page enters composition; only an IOException
    // is turned into a readable message.
    LaunchedEffect(Unit) {
        try { voices = SoulApi.voices(ctx) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("她的声音", onBack)
        voices.forEach { v ->
            Row(
                Modifier.fillMaxWidth().background(weCard).clickable {
                    // The choice is saved first; the state change then moves the check mark to
                    // this row.
                    SoulVoicePref.setVoice(ctx, v.id)
                    current = v.id
                }.padding(16.dp),
            ) {
                Text(v.name, style = WeTextStyle.rowTitle, modifier = Modifier.weight(1f))
                if (v.id == current) Text("✓ 当前", style = WeTextStyle.rowTitle.copy(color = weGreen))
            }
            Divider(color = SoulColors.ruleStrong)
        }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            SoulPrimaryButton("试听") {
                msg = "合成中…"
                // No voice id is passed here; speak gets only the text and the context, and its
                // callback gives a file or null.
                SoulTts.speak("你好呀，这是我现在的声音。", ctx) { f ->
                    msg = if (f == null) "试听失败" else {
                        ChatVoicePlayer.play(f.path)
                        "试听：" + (voices.firstOrNull { it.id == current }?.name ?: current)
                    }
                }
            }
        }
        // The message line shows the loading, error and preview states in turn; null hides it.
        msg?.let { Text(it, style = WeTextStyle.caption, modifier = Modifier.padding(horizontal = 24.dp)) }
    }
}
