/*
 * Shows a message image full screen over a near-opaque black backdrop. An in-memory bitmap is
 * drawn directly when present; otherwise Coil loads imageUrl asynchronously. Taps on the backdrop
 * build a ClosePreviewAction from the shared preview state and invoke it, while taps on the image
 * itself are swallowed. A save button appears only when a local file path is supplied.
 */
package com.cynevel.chat.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** 消息配图大图预览：半透明黑底铺满全屏，点击背景关闭；有本地文件时底部显示「保存到相册」。 */
@Composable
internal fun ImagePreviewContent(
    preview: MutableState<Boolean>,
    bitmap: ImageBitmap?,
    imageUrl: String?,
    imageFile: String?,
    context: Context,
) {
    // The modifier order fillMaxSize, then background, then clickable makes the whole screen both
    // the dark backdrop and the close target, and contentAlignment centers the image inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.94f))
            .clickable { ClosePreviewAction(preview)() },
        contentAlignment = Alignment.Center,
    ) {
        // The bitmap takes priority: when both bitmap and imageUrl are given, the URL is ignored.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "照片大图",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 0.dp)
                    .clip(RoundedCornerShape(WeDimens.radiusBubble))
                    // 图片自身吃掉点击，避免触发背景的关闭
                    .pointerInput(Unit) { detectTapGestures { } },
                contentScale = ContentScale.Fit,
            )
        } else {
            // Reached only when bitmap is null; imageUrl goes to Coil as the model unchanged, with
            // the same width, padding, clip and tap-swallowing modifiers as the bitmap branch.
            AsyncImage(
                model = imageUrl,
                contentDescription = "照片大图",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 0.dp)
                    .clip(RoundedCornerShape(WeDimens.radiusBubble))
                    // 图片自身吃掉点击，避免触发背景的关闭
                    .pointerInput(Unit) { detectTapGestures { } },
                contentScale = ContentScale.Fit,
            )
        }
        // 保存到相册：仅在有本地图片文件时显示
        if (imageFile != null) {
            // The save button does not depend on which branch drew the image, so a bitmap preview
            // that also has a file path still offers saving; it is drawn over the image, 40 dp
            // above the bottom edge.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // SaveImageAction is built from the same preview state the backdrop uses,
                // alongside context and the file path, and is invoked on each click.
                SoulPrimaryButton(
                    text = "保存到相册",
                    onClick = { SaveImageAction(context, imageFile, preview)() },
                )
            }
        }
    }
}
