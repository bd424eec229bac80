/*
 * Callable that saves the previewed image to the album, shows a short toast with the outcome and
 * closes the preview on success.
 */
package com.cynevel.chat.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveImageAction(
    private val context: Context,
    private val imagePath: String,
    private val preview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val ok = saveImageToAlbum(context, imagePath)
        Toast.makeText(
            context,
            if (ok) "已保存到相册" else "保存失败了，再试一次哦",
            Toast.LENGTH_SHORT
        ).show()
        // On failure the preview stays open so the user can try again.
        if (ok) preview.value = false
    }
}
