package com.cynevel.chat.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps on the image without acting on them
internal suspend fun PointerInputScope.detectImageTaps() {
    // IgnoreTap is passed so taps are detected but do nothing.
    detectTapGestures(onTap = IgnoreTap)
}
