/*
 * Callable that hides the image preview by clearing its shared flag.
 */
package com.cynevel.chat.ui

import androidx.compose.runtime.MutableState

internal class ClosePreviewAction(
    private val preview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        preview.value = false
    }
}
