/*
 * Lists her photos from the gateway as cropped 3:4 images, with a video-call button pinned below
 * them. Navigation goes through one string callback: "back" from the page bar and "callscene" from
 * the button. Photos are fetched once. An IOException shows a friendly message and leaves the list
 * empty, while the call button stays available.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cynevel.chat.SoulAccount
import com.cynevel.chat.SoulApi
import java.io.IOException

/** 真人照片：她在网关上的照片；可从这里和她视频通话。onNav("back") 返回，其余为路由。 */
@Composable
fun RealFaceScreen(onNav: (String) -> Unit) {
    val ctx = LocalContext.current
    var photos by remember { mutableStateOf<List<String>>(emptyList()) }
    var msg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { photos = SoulApi.realFacePhotos(ctx) } catch (e: IOException) { msg = SoulAccount.friendlyError(e) }
    }
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("真人照片", { onNav("back") })
        msg?.let { Text(it, style = WeTextStyle.rowTitle.copy(color = weWarnAction), modifier = Modifier.padding(16.dp)) }
        // weight(1f) gives the list the remaining height, so the call button stays visible at the
        // bottom.
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(photos) { i, url ->
                AsyncImage(url, contentDescription = "照片 ${i + 1}", contentScale = ContentScale.Crop,
                    modifier = Modifier.padding(16.dp).fillMaxWidth().aspectRatio(0.75f)
                        .clip(RoundedCornerShape(WeDimens.radiusBubble)))
            }
        }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // Shown even when loading failed or there are no photos.
            SoulPrimaryButton("和她视频通话") { onNav("callscene") }
        }
    }
}
