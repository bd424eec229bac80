/*
 * Renders one cell of the sticker panel as a square, rounded tile whose click reports the chosen
 * Sticker. The image is loaded from the app's assets through the loader returned by
 * rememberGifImageLoader. Callers pass the whole list plus an index rather than the item itself.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cynevel.chat.Sticker

// 表情面板中的单个贴纸格子：方形圆角底，点击回调所选贴纸。
@Composable
internal fun StickerGridItem(
    items: List<Sticker>,
    index: Int,
    onPickSticker: (Sticker) -> Unit,
) {
    // Indexing directly means an index outside items throws, so the caller must keep index within
    // the list bounds.
    val s = items[index]
    // Modifier order shapes the tile: clip comes before background so the fill is rounded, and
    // clickable comes before padding so the 8 dp inset still counts as part of the touch area.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(WeDimens.radiusField))
            .background(weBg)
            .clickable { onPickSticker(s) }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 来自 assets 的表情：经 rememberGifImageLoader 提供的 ImageLoader 渲染。
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data("file:///android_asset/${s.assetPath}").build(),
            contentDescription = s.label,
            imageLoader = rememberGifImageLoader(),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
