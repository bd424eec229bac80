package com.cynevel.chat.ui

/**
 * Сообщение переписки: текст, голосовое, картинка, стикер, GIF или видео.
 */
data class ChatMessage(
    val fromMe: Boolean,
    val text: String,
    val time: String,
    val isVoice: Boolean = false,
    val durationSec: Int = 0,
    val audioPath: String? = null,
    val audioUrl: String? = null,   // URL голосового с сервера
    val isImage: Boolean = false,
    val imageFile: String? = null,
    val imageUrl: String? = null,   // URL картинки с сервера
    val isSticker: Boolean = false,
    val stickerId: String? = null,
    val isGif: Boolean = false,
    val gifFile: String? = null,
    val gifUrl: String? = null,
    val isVideo: Boolean = false,
    val videoUrl: String? = null,
    val epoch: Long = System.currentTimeMillis(),
    val id: String? = null,    // серверный id
    val seq: Long = 0           // серверный seq
)
