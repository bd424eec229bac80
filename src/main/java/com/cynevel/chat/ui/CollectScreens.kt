/*
 * Two screens for saved chat excerpts. The collection list loads the entries and calls onItem with
 * an entry's ts when it is tapped. SegmentScreen loads the messages for a given ts. Each screen
 * fetches once through SoulApi inside a LaunchedEffect. Only IOException is caught, and it becomes
 * readable text through SoulAccount.friendlyError, shown above the list.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import com.cynevel.chat.SoulChatSync
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 收藏：保存下来的聊天片段（按时刻 ts），与一段的聊天记录。 */

private fun collectTime(ts: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts))

/** 收藏列表：每段的时刻、第一句与条数；点开看这一段。 */
@Composable
fun CollectScreen(onBack: () -> Unit, onItem: (Long) -> Unit) {
    val ctx = LocalContext.current
    // null means the list has not loaded yet, unlike an empty list, so 还没有收藏 appears only after a
    // load that returned nothing.
    var entries by remember { mutableStateOf<List<SoulApi.CollectEntry>?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Keyed on Unit, the load runs once each time the screen enters composition.
        try { entries = SoulApi.collection(ctx) } catch (e: IOException) { error = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("收藏", onBack)
        if (error.isNotEmpty()) Text(error, Modifier.padding(16.dp), color = weWarnAction)
        if (entries?.isEmpty() == true) Text("还没有收藏", Modifier.padding(16.dp), color = weTextHint)
        LazyColumn(Modifier.fillMaxSize()) {
            items(entries.orEmpty()) { e ->
                Column(Modifier.fillMaxWidth().background(weCard).clickable { onItem(e.ts) }.padding(16.dp)) {
                    // A blank preview falls back to the count, for example [3 条].
                    Text(e.preview.ifBlank { "[${e.count} 条]" }, style = WeTextStyle.rowTitle, maxLines = 2)
                    Text("${collectTime(e.ts)} · ${e.count} 条", style = WeTextStyle.caption.copy(color = weTextSecondary))
                }
                // The 1 dp gap lets the page background show through as a divider between cards.
                Spacer(Modifier.height(1.dp))
            }
        }
    }
}

/** 一条聊天记录的文字：文字与语音给原文，其余给类型。 */
private fun segmentText(it: SoulChatSync.Item): String = it.payload.optString("text").ifBlank {
    // optString returns an empty string when text is missing, so such items fall through to the
    // type label, and an unknown type such as file shows as [file].
    when (it.type) { "image" -> "[图片]"; "sticker" -> "[表情]"; "gif" -> "[动图]"; "video" -> "[视频]"; "voice" -> "[语音]"; else -> "[${it.type}]" }
}

/** 收藏的一段：ts 前后的聊天，我的在右，TA 的在左。 */
@Composable
fun SegmentScreen(ts: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var items by remember { mutableStateOf<List<SoulChatSync.Item>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // Keyed on ts, so opening a different excerpt reloads the messages.
    LaunchedEffect(ts) {
        try { items = SoulApi.segment(ctx, ts) } catch (e: IOException) { error = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(collectTime(ts), onBack)
        if (error.isNotEmpty()) Text(error, Modifier.padding(16.dp), color = weWarnAction)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            items(items) { m ->
                val mine = m.role == "user"
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    Text(segmentText(m),
                        Modifier.background(if (mine) weGreen else weCard, RoundedCornerShape(WeDimens.radiusBubble)).padding(10.dp),
                        style = WeTextStyle.rowTitle.copy(color = if (mine) Color.White else weTextTitle))
                }
            }
        }
    }
}
