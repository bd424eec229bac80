/*
 * Draws one chat message: an optional time caption, an avatar on the sender's side and a bubble
 * chosen by message type. MessageRow handles alignment and avatars, MessageAvatar draws a bitmap
 * or a placeholder icon, and MessageBubble picks a renderer. It checks isVoice, isImage,
 * isSticker, isGif and isVideo in that order and falls back to plain text. Whether the time shows
 * is owned by the caller through showTime and onToggleTime. Voice playback state comes from
 * ChatVoicePlayer.playing, which all rows share.
 */
package com.cynevel.chat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cynevel.chat.Sticker
import java.io.File

/**
 * 聊天里的一行消息：她的在左（头像点开朋友圈），我的在右；气泡按类型显示文字、语音、图片、贴纸、
 * 动图或视频。点文字气泡（或长按其他气泡）切换时间显示，时间本身点一下也收起。
 */
@Composable
fun MessageRow(
    msg: ChatMessage,
    roundNo: Int?,
    herAvatarBitmap: Bitmap?,
    myAvatarBitmap: Bitmap?,
    onOpenMoments: () -> Unit,
    onOpenRadio: () -> Unit,
    onOpenLongVoice: (() -> Unit)?,
    onOpenVideo: (() -> Unit)?,
    showTime: Boolean,
    onToggleTime: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        if (showTime) {
            Text(msg.time, style = WeTextStyle.caption, color = weTextHint,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onToggleTime)
                    .padding(bottom = 6.dp))
        }
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = if (msg.fromMe) Arrangement.End else Arrangement.Start) {
            if (!msg.fromMe) {
                MessageAvatar(herAvatarBitmap, "她的头像", onOpenMoments)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f, fill = false) caps a long bubble at the remaining width but does not
            // stretch short ones, so the avatar keeps its 40dp.
            Column(Modifier.weight(1f, fill = false),
                horizontalAlignment = if (msg.fromMe) Alignment.End else Alignment.Start) {
                // 调试模式下的轮次号
                if (roundNo != null) Text("#$roundNo", style = WeTextStyle.caption, color = weTextHint)
                MessageBubble(msg, onOpenLongVoice, onOpenVideo, onToggleTime)
            }
            if (msg.fromMe) {
                Spacer(Modifier.width(8.dp))
                MessageAvatar(myAvatarBitmap, "我的头像", null)
            }
        }
    }
}

@Composable
private fun MessageAvatar(bitmap: Bitmap?, desc: String, onClick: (() -> Unit)?) {
    // The placeholder colour fills the square behind a missing or transparent image; clickable is
    // added only when a handler exists, so my avatar takes no clicks.
    val m = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(weBtnDisabled)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    if (bitmap != null) {
        // Cached per bitmap instance, so recomposition does not rebuild the ImageBitmap.
        val image = remember(bitmap) { bitmap.asImageBitmap() }
        Image(image, desc, m, contentScale = ContentScale.Crop)
    } else {
        // With no bitmap, the description goes on the Box semantics, because the placeholder Icon
        // gets a null description.
        Box(m.semantics { contentDescription = desc }, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Person, null, tint = weTextHint)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(msg: ChatMessage, onOpenLongVoice: (() -> Unit)?, onOpenVideo: (() -> Unit)?, onToggleTime: () -> Unit) {
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(WeDimens.radiusBubble)
    val bg = if (msg.fromMe) weGreen else weCard
    val fg = if (msg.fromMe) Color.White else weTextTitle
    // Branch order decides the outcome: a message with several type flags renders as the first
    // that matches. Text bubbles are capped at 250dp wide.
    when {
        msg.isVoice -> {
            // 本地文件还在就放文件，否则放服务端 URL
            val src = msg.audioPath?.takeIf { File(it).exists() } ?: msg.audioUrl
            // Compared by source string, so a bubble shows as playing only when the player's
            // current source equals this message's chosen path or URL.
            val playing = src != null && ChatVoicePlayer.playing == src
            // Width is 76dp plus 2dp per second, capped at 60 seconds: 5s gives 86dp, and 90s
            // gives 196dp, the same as 60s.
            Row(
                Modifier.clip(shape).background(bg)
                    .combinedClickable(onLongClick = onToggleTime) {
                        // 她的长语音交给音频播放页，其余在气泡里播放/停止
                        when {
                            // A non-null onOpenLongVoice takes over the tap even when src is null;
                            // with no handler and no source, a tap does nothing.
                            onOpenLongVoice != null -> onOpenLongVoice()
                            src == null -> {}
                            playing -> ChatVoicePlayer.stop()
                            else -> ChatVoicePlayer.play(src)
                        }
                    }
                    // 时长越长气泡越宽，60 秒封顶
                    .width((76 + minOf(msg.durationSec, 60) * 2).dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (playing) Icons.Filled.GraphicEq else Icons.Filled.VolumeUp,
                    if (playing) "停止播放" else "播放语音", tint = fg, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                // The label shows the real duration even when it passes the width cap.
                Text("${msg.durationSec}\"", style = WeTextStyle.rowTitle.copy(color = fg))
            }
        }
        msg.isImage -> {
            // Local flag for the full-size dialog; a tap sets it and dismissing the dialog clears
            // it.
            val preview = remember { mutableStateOf(false) }
            // A local path takes precedence over the URL and, unlike voice, goes into File without
            // an existence check.
            AsyncImage(
                model = msg.imageFile?.let { File(it) } ?: msg.imageUrl,
                contentDescription = "图片",
                modifier = Modifier.size(160.dp).clip(shape).background(weBtnDisabled)
                    .combinedClickable(onLongClick = onToggleTime) { preview.value = true },
                contentScale = ContentScale.Crop,
            )
            if (preview.value) {
                // 大图：有本地文件时先解码成位图，否则按 URL 加载
                val bitmap = remember(msg.imageFile) { msg.imageFile?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
                Dialog(onDismissRequest = { preview.value = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)) {
                    ImagePreviewContent(preview, bitmap, msg.imageUrl, msg.imageFile, ctx)
                }
            }
        }
        msg.isSticker -> {
            // An unknown or missing sticker id falls back to a plain text bubble.
            val s = Sticker.byId(msg.stickerId)
            if (s != null) {
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data("file:///android_asset/${s.assetPath}").build(),
                    contentDescription = s.label,
                    imageLoader = rememberGifImageLoader(),
                    modifier = Modifier.size(110.dp).clickable(onClick = onToggleTime),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text("[表情]", style = WeTextStyle.rowTitle.copy(color = fg),
                    modifier = Modifier.clip(shape).background(bg).clickable(onClick = onToggleTime)
                        .padding(horizontal = 12.dp, vertical = 9.dp))
            }
        }
        // Same file-before-URL rule as images; there is no background and no long press, only a
        // tap that toggles the time.
        msg.isGif -> AsyncImage(
            model = msg.gifFile?.let { File(it) } ?: msg.gifUrl,
            contentDescription = "动图",
            imageLoader = rememberGifImageLoader(),
            modifier = Modifier.size(140.dp).clip(shape).clickable(onClick = onToggleTime),
            contentScale = ContentScale.Fit,
        )
        // Only a play icon is drawn; a tap calls onOpenVideo if one is given and otherwise does
        // nothing.
        msg.isVideo -> Box(
            Modifier.size(160.dp, 100.dp).clip(shape).background(weIconDark)
                .combinedClickable(onLongClick = onToggleTime) { onOpenVideo?.invoke() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.PlayCircle, "播放视频", tint = Color.White, modifier = Modifier.size(40.dp))
        }
        else -> Text(msg.text, style = WeTextStyle.rowTitle.copy(color = fg),
            modifier = Modifier.widthIn(max = 250.dp).clip(shape).background(bg).clickable(onClick = onToggleTime)
                .padding(horizontal = 12.dp, vertical = 9.dp))
    }
}
