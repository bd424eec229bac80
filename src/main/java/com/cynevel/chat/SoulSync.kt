/*
 * Pulls the account profile after login, copies the non-blank gender and name fields into local
 * storage, and then reloads the chat session for the account. If the profile call throws, nothing
 * is saved and the session is not reloaded.
 */
package com.cynevel.chat

import android.content.Context
import com.cynevel.chat.ui.ChatSession
import com.cynevel.chat.ui.SoulWechatId

/** 登录后的账号同步：拉取资料（双方性别、称呼）存到本机，再为新账号重启聊天会话。 */
object SoulSync {
    suspend fun afterLogin(ctx: Context) {
        val p = SoulApi.profile(ctx)
        val gender = p.optString("gender")
        val aiGender = p.optString("ai_gender")
        // 服务端没有的项不覆盖本机已有的值。
        if (gender.isNotBlank()) {
            SoulAccount.saveGender(ctx, gender)
            SoulWechatId.setMyGender(ctx, gender)
        }
        if (aiGender.isNotBlank()) SoulWechatId.setHerGender(ctx, aiGender)
        p.optString("my_name").takeIf { it.isNotBlank() }?.let { SoulWechatId.setMyName(ctx, it) }
        p.optString("her_name").takeIf { it.isNotBlank() }?.let { SoulWechatId.setHerName(ctx, it) }
        ChatSession.reloadForAccount(ctx)
    }
}
