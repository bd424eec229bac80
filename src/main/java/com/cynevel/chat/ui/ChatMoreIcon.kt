/*
 * Wraps the filled Material horizontal-dots icon in the secondary text tint, with no content
 * description for accessibility services.
 */
package com.cynevel.chat.ui

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable

internal object ChatMoreIcon {
    @Composable
    fun Content() {
        Icon(
            Icons.Filled.MoreHoriz,
            contentDescription = null,
            tint = weTextSecondary
        )
    }
}
