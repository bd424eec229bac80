/*
 * Shows her moments feed, fetched once from the gateway. Each entry has her avatar and name, the
 * text, an optional image and a formatted time. items stays null until the fetch returns, which
 * tells loading apart from an empty feed: only an empty list shows the no-posts text. Entries keep
 * the order SoulApi.moments returns, since nothing here sorts them, and an IOException shows a
 * friendly message above the list.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 她的朋友圈：网关上的动态，新的在前。 */
@Composable
fun MomentsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // null means the feed has not loaded or the fetch failed.
    var items by remember { mutableStateOf<List<SoulApi.Moment>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { items = SoulApi.moments(ctx) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
    }
    // Her name is read once, while the avatar is looked up for every entry on each composition.
    val herName = remember { SoulWechatId.herName(ctx) }
    // Month-day plus 24-hour time with no year; Locale.CHINA fixes the formatting locale, and the
    // device time zone applies.
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("朋友圈", onBack)
        msg?.let { Text(it, style = WeTextStyle.rowTitle.copy(color = weWarnAction), modifier = Modifier.padding(16.dp)) }
        // Written as == true so that a null list, loading or failed, does not count as empty.
        if (items?.isEmpty() == true) Text("还没有动态", style = WeTextStyle.caption, modifier = Modifier.padding(16.dp))
        LazyColumn {
            items(items.orEmpty()) { m ->
                Row(Modifier.padding(16.dp)) {
                    SoulAvatar(SoulWechatId.herAvatar(ctx), 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(herName, style = WeTextStyle.rowTitle.copy(color = weGreen))
                        Text(m.text, style = WeTextStyle.rowTitle, modifier = Modifier.padding(vertical = 4.dp))
                        m.image?.let {
                            AsyncImage(it, contentDescription = "动态配图", contentScale = ContentScale.Crop,
                                modifier = Modifier.size(160.dp).clip(RoundedCornerShape(WeDimens.radiusField)))
                        }
                        // m.time goes straight into Date, so it must be epoch milliseconds.
                        Text(fmt.format(Date(m.time)), style = WeTextStyle.caption.copy(color = weTextHint))
                    }
                }
            }
        }
    }
}
