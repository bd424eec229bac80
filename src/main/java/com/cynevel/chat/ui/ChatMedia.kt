/*
 * Media helpers for the chat UI: a Coil image loader that can decode animated images, a copy of a
 * local image into the shared Pictures collection, and the top-bar video-call icon. The loader is
 * built once per application context, so stickers and GIF messages share it.
 */
package com.cynevel.chat.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import java.io.File

/** 能放动图的 Coil ImageLoader（贴纸、GIF 消息共用），按 Context 记住。 */
@Composable
fun rememberGifImageLoader(): ImageLoader {
    val context = LocalContext.current.applicationContext
    return remember(context) {
        ImageLoader.Builder(context).components {
            // ImageDecoder exists only from API 28; older devices fall back to Coil's own GIF
            // decoder.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }.build()
    }
}

/** 把本地图片 [path] 复制进系统相册（MediaStore 的 Pictures）；成功返回 true。 */
fun saveImageToAlbum(ctx: Context, path: String): Boolean = try {
    File(path).inputStream().use { input ->
        val name = File(path).name
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            // Only names ending in .png (any case) are marked PNG; every other file is labelled
            // JPEG.
            put(MediaStore.Images.Media.MIME_TYPE, if (name.endsWith(".png", true)) "image/png" else "image/jpeg")
            // RELATIVE_PATH exists only from API 29; below that it is left out and MediaStore
            // picks the location.
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // A null insert result throws here and ends up in the catch below as false.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { input.copyTo(it) }
    }
    true
} catch (e: Exception) {
    // Any failure (missing file, null uri or stream, IO error) is logged and reported as false
    // instead of thrown.
    Log.w("SoulAlbum", "save fail: $path", e)
    false
}

/** 聊天顶栏的视频通话图标。 */
@Composable
fun VideoCallIcon() {
    Icon(Icons.Filled.Videocam, contentDescription = "视频通话", tint = weIconDark)
}
