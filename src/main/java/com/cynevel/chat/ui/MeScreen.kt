/*
 * Renders the profile tab: a header card with the user's avatar and name, then a fixed list of six
 * tappable rows, each bound to one navigation callback supplied by the caller. All rows share one
 * style and come from a single label-to-action list, so the list order is the on-screen order. The
 * name is read once per stay in composition, while the avatar is looked up again on every
 * recomposition.
 */
package com.cynevel.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 我的：头像、名字，以及资料、字体预览、收藏、朋友圈、设置、导出聊天记录六行。 */
@Composable
fun MeScreen(
    onUserProfile: () -> Unit,
    onFontPreview: () -> Unit,
    openCollect: () -> Unit,
    onMoments: () -> Unit,
    onSettings: () -> Unit,
    onExport: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered without keys, so a name changed elsewhere only shows after this screen leaves
    // composition and comes back.
    val name = remember { SoulWechatId.myName(ctx) }
    Column(Modifier.fillMaxSize().background(weBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(weCard).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            SoulAvatar(SoulWechatId.myAvatar(ctx), 64.dp)
            Spacer(Modifier.width(16.dp))
            Text(name, style = WeTextStyle.bigTitle)
        }
        Spacer(Modifier.height(12.dp))
        // Each label is paired with its callback, so adding a row needs only one more pair here.
        listOf(
            "个人资料" to onUserProfile, "字体预览" to onFontPreview, "我的收藏" to openCollect,
            "她的朋友圈" to onMoments, "设置" to onSettings, "导出聊天记录" to onExport,
        ).forEach { (label, action) ->
            Text(label, style = WeTextStyle.rowTitle,
                modifier = Modifier.fillMaxWidth().background(weCard).clickable(onClick = action).padding(16.dp))
            // A divider follows every row, including the last one.
            Divider(color = SoulColors.ruleStrong)
        }
    }
}
