/*
 * Shows the avatar file for "me" or for the other side and lets the user replace it with an image
 * picked through GetContent. The picked content is copied byte for byte over the avatar file on
 * the IO dispatcher. Only a successful copy marks the avatar as touched and bumps version. That
 * version is handed to SoulAvatar together with the unchanged file path.
 */
package com.cynevel.chat.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 头像页（who 为 "me" 或 "ta"）：显示头像文件，从相册选一张图替换它，并记下头像已改过。 */
@Composable
fun AvatarScreen(who: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any who other than "me" selects her avatar.
    val isMe = who == "me"
    val file = if (isMe) SoulWechatId.myAvatar(ctx) else SoulWechatId.herAvatar(ctx)
    var version by remember { mutableStateOf(0) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns a null input stream (the !! throws) or any IO error into
                // false, so a failed copy neither marks the avatar touched nor bumps version.
                runCatching {
                    ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                }.isSuccess
            }
            // Back on the composition's scope after withContext, so the state write happens off
            // the IO dispatcher.
            if (ok) { SoulWechatId.setAvatarTouched(ctx, isMe); version++ }
        }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(if (isMe) "我的头像" else "TA 的头像", onBack)
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The file path stays the same after a replacement, so version is the only argument
            // that changes when a new picture is saved.
            SoulAvatar(file, 240.dp, version)
            Spacer(Modifier.height(32.dp))
            SoulPrimaryButton("更换头像") { pick.launch("image/*") }
        }
    }
}
