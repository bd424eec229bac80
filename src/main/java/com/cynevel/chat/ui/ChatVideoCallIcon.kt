/*
 * Exposes the shared VideoCallIcon through the same Content entry point as the other chat icons.
 */
package com.cynevel.chat.ui

import androidx.compose.runtime.Composable

internal object ChatVideoCallIcon {
    @Composable
    fun Content() {
        VideoCallIcon()
    }
}
