/*
 * No-op tap handler; detectImageTaps passes it so image taps do nothing.
 */
package com.cynevel.chat.ui

import androidx.compose.ui.geometry.Offset

internal object IgnoreTap : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
    }
}
