/*
 * Displays the three WeTextStyle levels, each as a caption with its size in sp above a mixed
 * Chinese, Latin and digit sample set in that style.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 字体预览：用应用的字体（weFontFamily）按各档字号显示示例文字。 */
@Composable
fun FontPreviewScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(weBg)) {
        SoulPageBar("字体预览", onBack)
        listOf("大标题" to WeTextStyle.bigTitle, "正文" to WeTextStyle.rowTitle, "说明" to WeTextStyle.caption)
            .forEach { (label, style) ->
                Column(Modifier.padding(16.dp)) {
                    // The size is truncated to an integer, so 17.5 sp would read 17sp.
                    Text("$label ${style.fontSize.value.toInt()}sp", style = WeTextStyle.caption.copy(color = weTextHint))
                    Text("和你的影子谈一谈 Talk to your shadow 0123", style = style)
                }
            }
    }
}
