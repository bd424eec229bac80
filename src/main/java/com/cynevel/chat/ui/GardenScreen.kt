/*
 * Shows the garden level and watering count that SoulApi returns. When the screen first loads, it
 * reads the garden once, and only if a token exists. Each press of the watering button sends a
 * request with water = true and replaces the displayed garden with the server's reply. Errors are
 * stored in msg and shown under the content. onNav receives back for the title bar and moments for
 * the link.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * 她的花园：等级与浇水次数存在网关上，浇一次水记一次。没有登录 token 时只提示登录。
 * onNav("back") 返回，其余为要打开的路由。
 */
@Composable
fun GardenScreen(token: String?, herName: String, onNav: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var garden by remember { mutableStateOf<SoulApi.Garden?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // 只在 token 变了时重读
    LaunchedEffect(token) {
        // With no token, only the login prompt is set and no request is made.
        if (token == null) { msg = "请先登录"; return@LaunchedEffect }
        try { garden = SoulApi.garden(ctx) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        // A blank herName falls back to TA, giving TA的花园.
        SoulPageBar(herName.ifBlank { "TA" } + "的花园", { onNav("back") })
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stats and the watering button appear only after a successful load.
            garden?.let { g ->
                Text("等级 ${g.level}", style = WeTextStyle.bigTitle)
                Text("已浇水 ${g.water} 次", style = WeTextStyle.caption)
                Spacer(Modifier.height(24.dp))
                SoulPrimaryButton("浇水") {
                    scope.launch {
                        // This runs in the composition's scope, so it is cancelled if the screen
                        // leaves; each tap sends its own request, and an earlier msg stays shown
                        // after a later success.
                        try { garden = SoulApi.garden(ctx, water = true) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
                    }
                }
            }
            msg?.let { Text(it, style = WeTextStyle.rowTitle.copy(color = weWarnAction), modifier = Modifier.padding(top = 16.dp)) }
            Spacer(Modifier.height(24.dp))
            // Always shown, even when not logged in or when loading failed.
            Text("她的朋友圈 ›", style = WeTextStyle.rowTitle.copy(color = weGreen),
                modifier = Modifier.clickable { onNav("moments") }.padding(8.dp))
        }
    }
}
