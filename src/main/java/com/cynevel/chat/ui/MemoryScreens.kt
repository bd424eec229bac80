/*
 * Three gateway-backed screens for memories: a hub with per-store counts, a list grouped by
 * category, and a single-item editor. Each screen loads in a LaunchedEffect, keeps the result in
 * remembered state and turns an IOException into a friendly message shown inline. The list hands
 * the editor a category index and an item index. The editor rebuilds the query from side and
 * isLog, fetches the whole list again and picks the entry by those two numbers. Saving calls
 * SoulApi.saveMemory and then reloads, so the screen shows what the gateway stored.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import org.json.JSONObject

/** 回忆：汇总、按分类的列表、单条查看与编辑。数据都在网关（SoulApi 回忆与收藏）。 */

@Composable
private fun MemoryRow(title: String, count: String?, onClick: () -> Unit) {
    // count is null for rows without a number or while counts load, and that hides the right-hand
    // text.
    Row(
        Modifier.fillMaxWidth().background(weCard).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = WeTextStyle.rowTitle)
        if (count != null) Text(count, style = WeTextStyle.caption.copy(color = weTextSecondary))
    }
    // Leaves a 1dp gap under each card, so the parent background shows as a separator line.
    Spacer(Modifier.height(1.dp))
}

/** 回忆汇总：我的、TA 的、TA 的稳定记忆、完整度（聊天记录视图），带网关给的条数。 */
@Composable
fun MemoryHubScreen(back: () -> Unit, me: () -> Unit, ta: () -> Unit, taStab: () -> Unit, completeness: () -> Unit) {
    val ctx = LocalContext.current
    var counts by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Runs once per entry into the screen; only IOException is caught here.
    LaunchedEffect(Unit) {
        try { counts = SoulApi.memoryCounts(ctx) } catch (e: IOException) { error = SoulAccount.friendlyError(e) }
    }
    // Returns null until counts arrive, so no numbers show while loading; optInt reads a missing
    // key as 0, so {"me":3} gives "3 条" for me and "0 条" for ta.
    fun count(store: String) = counts?.let { "${it.optInt(store)} 条" }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("回忆", back)
        MemoryRow("我的回忆", count("me"), me)
        MemoryRow("TA 的回忆", count("ta"), ta)
        // The stable-memory row never shows a count.
        MemoryRow("TA 的稳定记忆", null, taStab)
        MemoryRow("完整度（聊天记录）", count("log"), completeness)
        if (error.isNotEmpty()) Text(error, Modifier.padding(16.dp), color = weWarnAction)
    }
}

/** 按分类的回忆列表；extraLogDirs / extraMeDirs 见 [SoulApi.memory]。点一条进编辑页（分类序号、条序号）。 */
@Composable
fun MemoryScreen(
    side: String,
    onBack: () -> Unit,
    onItem: (cat: Int, idx: Int) -> Unit,
    extraLogDirs: List<String>?,
    extraMeDirs: List<String>?,
) {
    val ctx = LocalContext.current
    var cats by remember { mutableStateOf<List<SoulApi.MemoryCat>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // Keyed on side and both dir lists, so changing any of them fetches the categories again.
    LaunchedEffect(side, extraLogDirs, extraMeDirs) {
        try { cats = SoulApi.memory(ctx, side, extraLogDirs, extraMeDirs) } catch (e: IOException) { error = SoulAccount.friendlyError(e) }
    }
    // A non-null extraLogDirs picks the chat-log title whatever side is; otherwise "me" picks the
    // user's title and any other value picks hers.
    val title = when { extraLogDirs != null -> "聊天记录"; side == "me" -> "我的回忆"; else -> "TA 的回忆" }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(title, onBack)
        if (error.isNotEmpty()) Text(error, Modifier.padding(16.dp), color = weWarnAction)
        LazyColumn(Modifier.fillMaxSize()) {
            // c and i are positions in the fetched list; the item screen uses them to find the
            // same entry again.
            cats.forEachIndexed { c, cat ->
                item { Text(cat.name, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp), style = WeTextStyle.caption) }
                // An empty category still shows its header, followed by a placeholder row.
                if (cat.items.isEmpty()) item { Text("（空）", Modifier.padding(horizontal = 16.dp), color = weTextHint) }
                itemsIndexed(cat.items) { i, text -> MemoryRow(text, null) { onItem(c, i) } }
            }
        }
    }
}

/** 一条回忆：查看、编辑并保存到网关，保存后按网关的内容重新显示。分类与列表页同一规则（MemoryComposable）。 */
@Composable
fun MemoryItemScreen(side: String, cat: Int, idx: Int, isLog: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var memCat by remember { mutableStateOf<SoulApi.MemoryCat?>(null) }
    var text by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // With isLog true the chat-log categories go in as the first dir argument; with side "ta" and
    // isLog false they go in as the second. Any other case passes null for both.
    suspend fun load() {
        val c = SoulApi.memory(ctx, side, if (isLog) SoulApi.CHAT_LOG_CATS else null,
            if (side == "ta" && !isLog) SoulApi.CHAT_LOG_CATS else null).getOrNull(cat)
        // takeIf keeps the category only when idx is a valid index; idx 3 in a category of 3 items
        // gives null, and so does a cat past the end.
        memCat = c?.takeIf { idx in it.items.indices }
        text = memCat?.items?.get(idx).orEmpty()
        // note is set here only on failure; the success text comes from the save handler.
        if (memCat == null) note = "这条回忆不存在"
    }
    // Keyed on all four inputs, so opening a different item reloads it.
    LaunchedEffect(side, cat, idx, isLog) {
        try { load() } catch (e: IOException) { note = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar(memCat?.name ?: "回忆", onBack)
        val c = memCat
        if (c != null) {
            BasicTextField(
                text, { text = it; note = "" },
                Modifier.fillMaxWidth().padding(16.dp).background(weCard, RoundedCornerShape(WeDimens.radiusField)).padding(12.dp),
                textStyle = WeTextStyle.rowTitle,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                SoulPrimaryButton("保存") {
                    scope.launch {
                        // The note becomes "已保存" only after both the save and the reload succeed,
                        // and load() resets text to the value the gateway stored; an IOException
                        // from either call shows the friendly error instead.
                        note = try { SoulApi.saveMemory(ctx, c, idx, text); load(); "已保存" }
                        catch (e: IOException) { SoulAccount.friendlyError(e) }
                    }
                }
            }
        }
        if (note.isNotEmpty()) Text(note, Modifier.padding(16.dp), style = WeTextStyle.caption)
    }
}
