/*
 * Draws the shared page top bar and the avatar tile used across pages. SoulPageBar puts a back
 * arrow and a title in one row that sits below the status bar. SoulAvatar decodes a picture file
 * into a bitmap once per file and version. When the file is missing or can't be decoded, it shows
 * a grey rounded tile instead. Callers that rewrite an avatar file must change the version to see
 * the new picture.
 */
package com.cynevel.chat.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File

/** 各页面顶栏：返回箭头 + 标题。 */
@Composable
internal fun SoulPageBar(title: String, onBack: () -> Unit, color: Color = weIconDark) {
    // statusBarsPadding comes before height, so the 48dp row sits below the status bar and not
    // under it.
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // Tests find the back button by this content description, so changing it breaks them.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = color)
        }
        Text(title, style = WeTextStyle.rowTitle.copy(color = color))
    }
}

/** 头像文件（SoulWechatId.myAvatar/herAvatar）；没有文件时为灰色圆角块。[version] 变了就重读。 */
@Composable
internal fun SoulAvatar(file: File, size: Dp, version: Int = 0) {
    // The decode runs during composition, but only when file or version changes; a file rewritten
    // at the same path is not noticed on its own.
    val bmp = remember(file, version) {
        // decodeFile gives null for a file it can't read as an image, so such a file lands in the
        // grey placeholder like a missing one.
        if (file.exists()) BitmapFactory.decodeFile(file.path)?.asImageBitmap() else null
    }
    // The clip sits in the shared modifier, so the picture and the placeholder get the same
    // rounded corners.
    val m = Modifier.size(size).clip(RoundedCornerShape(WeDimens.radiusField))
    if (bmp != null) Image(bmp, contentDescription = "头像", modifier = m, contentScale = ContentScale.Crop)
    else Box(m.background(weBtnDisabled))
}
