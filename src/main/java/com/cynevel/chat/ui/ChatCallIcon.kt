/*
 * Wraps the filled Material call icon in the dark icon tint, with no content description, so it is
 * silent for accessibility.
 */
package com.cynevel.chat.ui

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable

internal object ChatCallIcon {
    @Composable
    fun Content() {
        Icon(
            Icons.Filled.Call,
            contentDescription = null,
            tint = weIconDark
        )
    }
}
